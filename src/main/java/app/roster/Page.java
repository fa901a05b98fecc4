/*
 * Immutable value for one page of roster members: its number within the page list (RosterPresenter
 * numbers pages from zero), the members on it, and whether more pages follow. equals and hashCode
 * cover all three fields, so two pages with the same number and members but different flags are
 * unequal.
 */
package app.roster;

import kotlin.jvm.internal.Intrinsics;

import java.util.List;

public final class Page {
    public final int number;
    public final List members;
    /**
     * Set by RosterPresenter to true for each page but the last it builds, which takes the state's
     * own flag.
     */
    public final boolean morePagesAvailable;



    public Page(int number, List members, boolean morePagesAvailable) {
        Intrinsics.checkNotNullParameter(members, "members");
        this.number = number;
        this.members = members;
        this.morePagesAvailable = morePagesAvailable;
    }

    public final List getMembers() {
        return this.members;
    }

    public final boolean getMorePagesAvailable() {
        return this.morePagesAvailable;
    }

    public final int getNumber() {
        return this.number;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof app.roster.Page)) {
            return false;
        }
        app.roster.Page page = (app.roster.Page) obj;
        if (this.number != page.number) {
            return false;
        }
        if (!Intrinsics.areEqual(this.members, page.members)) {
            return false;
        }
        return this.morePagesAvailable == page.morePagesAvailable;
    }

    @Override
    public int hashCode() {
        return (((this.number * 31) + this.members.hashCode()) * 31) + Boolean.hashCode(this.morePagesAvailable);
    }

    @Override
    public String toString() {
        return "Page(number=" + this.number + ", members=" + this.members + ", morePagesAvailable=" + this.morePagesAvailable + ")";
    }
}
