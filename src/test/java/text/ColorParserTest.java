package text;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import android.app.Application;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;

import androidx.core.util.Pair;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ColorParserTest {

    @Test
    public void numbersFromTheServerParseOrThrowTheCheckedException() throws Exception {
        assertEquals(42, ColorParser.parseInt(" 42"));
        assertEquals(7L, ColorParser.parseLong("7"));
        for (String bad : new String[]{null, "", "4x"}) {
            try {
                ColorParser.parseInt(bad);
                fail("parsed " + bad);
            } catch (ColorParser.ColorParseException expected) {
            }
        }
    }

    @Test
    public void leadingColourCodeSplitsOffTheText() {
        Pair<Integer, String> coloured = ColorParser.splitColourCode("`3hi");
        assertEquals(3, (int) coloured.first);
        assertEquals("hi", coloured.second);
        Pair<Integer, String> plain = ColorParser.splitColourCode("`xhi");
        assertEquals(0, (int) plain.first);
        assertEquals("`xhi", plain.second);
    }

    @Test
    public void parseKeepsTheLeadingCodeAndDropsInlineOnes() {
        assertEquals("`2red and blue", ColorParser.parse("`2red and`1 blue"));
        assertNull(ColorParser.parse("  "));
    }

    @Test
    public void parseColorsTurnsEachCodeIntoASpanUpToTheNext() {
        Spanned text = (Spanned) ColorParser.parseColors("a`2bc`0d");
        assertEquals("abcd", text.toString());
        ForegroundColorSpan[] spans = text.getSpans(0, text.length(), ForegroundColorSpan.class);
        assertEquals(1, spans.length);
        assertEquals(1, text.getSpanStart(spans[0]));
        assertEquals(3, text.getSpanEnd(spans[0]));
        assertEquals(ColorParser.getColour(2), spans[0].getForegroundColor());
    }
}
