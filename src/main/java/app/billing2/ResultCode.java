/*
 * Three outcomes a PurchaseResult can carry: success, server error or internal error.
 */
package app.billing2;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum ResultCode {
	SUCCESS,
	ERROR_SERVER,
	ERROR_INTERNAL;

	private static final EnumEntries entries;

	static {
		entries = EnumEntriesKt.enumEntries(values());
	}

}
