package app.resources;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * The id tables agree with the resources aapt links: each entry that R holds has the table's id and names that
 * resource in the linked table, each styleable array and index is aapt's, and the themes give every theme attribute
 * a value.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, application = Application.class)
public class ResourceIdsTest {

    private static final Object[][] TABLES = {
            {AnimIds.class, "anim"}, {ArrayIds.class, "array"}, {AttrIds.class, "attr"}, {BoolIds.class, "bool"},
            {Colors.class, "color"}, {Dimens.class, "dimen"}, {DrawableIds.class, "drawable"},
            {Integers.class, "integer"}, {LayoutIds.class, "layout"}, {MenuIds.class, "menu"},
            {StringIds.class, "plurals"}, {StringResources.class, "string"}, {StyleIds.class, "style"},
            {ViewIds.class, "id"}};

    @Test
    public void tableIdsNameTheirResources() throws Exception {
        Resources res = RuntimeEnvironment.getApplication().getResources();
        List<String> wrong = new ArrayList<>();
        for (Object[] table : TABLES) {
            Class<?> r = Class.forName("im.twogo.godroid.R$" + table[1]);
            for (Field field : ((Class<?>) table[0]).getFields()) {
                Field inR;
                try {
                    inR = r.getField(field.getName());
                } catch (NoSuchFieldException notLinked) {
                    continue;
                }
                int id = field.getInt(null);
                if (inR.getInt(null) != id
                        || !res.getResourceTypeName(id).equals(table[1])
                        || !res.getResourceEntryName(id).replace('.', '_').equals(field.getName())) {
                    wrong.add(table[1] + "/" + field.getName());
                }
            }
        }
        assertEquals("[]", wrong.toString());
    }

    @Test
    public void styleablesAreAaptsOrder() throws Exception {
        Class<?> r = Class.forName("im.twogo.godroid.R$styleable");
        for (Field field : StyleableIds.class.getFields()) {
            if (field.getType() == int[].class) {
                assertArrayEquals(field.getName(), (int[]) r.getField(field.getName()).get(null),
                        (int[]) field.get(null));
            } else {
                assertEquals(field.getName(), r.getField(field.getName()).getInt(null), field.getInt(null));
            }
        }
    }

    @Test
    public void themesGiveEveryThemeAttributeAValue() {
        for (int theme : new int[] {StyleIds.DarkTheme, StyleIds.LightTheme}) {
            TypedArray values = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), theme)
                    .obtainStyledAttributes(StyleableIds.TwogoTheme);
            for (int i = 0; i < values.length(); i++) {
                assertTrue("TwogoTheme attribute " + i, values.getValue(i, new TypedValue()));
            }
            values.recycle();
        }
    }
}
