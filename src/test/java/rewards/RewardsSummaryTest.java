package rewards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

import withdrawal.ListParser;

public class RewardsSummaryTest {

    @Test
    public void listsSplitOnTheProtocolSeparators() {
        assertEquals(Arrays.asList("MTN", "Vodacom"), ListParser.INSTANCE.parseNetworks("MTN\u0002Vodacom"));
        assertTrue(ListParser.INSTANCE.parseNetworks("").isEmpty());

        List<WithdrawalInfo.LineItem> items = ListParser.INSTANCE.parseRewards("Daily login\u0003R1.00\u0002Invite");
        assertEquals(Arrays.asList(new WithdrawalInfo.LineItem("Daily login", "R1.00"), new WithdrawalInfo.LineItem("Invite", "")), items);
    }

    @Test
    public void balancesCompareAsNumbers() {
        // "900" sorts after "1000" as text, but is the smaller amount.
        assertTrue(new AmountPair("900", "R9.00").isBelow(new AmountPair("1000", "R10.00")));
        assertFalse(new AmountPair("1000", "R10.00").isBelow(new AmountPair("1000", "R10.00")));

        List<String> none = Collections.emptyList();
        List<WithdrawalInfo.LineItem> noItems = Collections.emptyList();
        AmountPair minimum = new AmountPair("500", "R5.00");
        assertTrue(new WithdrawalInfo(new AmountPair("0.00", "R0.00"), minimum, "", none, noItems, "None yet").isZeroBalance());
        assertFalse(new WithdrawalInfo(new AmountPair("0.01", "R0.01"), minimum, "", none, noItems, null).isZeroBalance());
    }
}
