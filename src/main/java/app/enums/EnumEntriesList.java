/*
 * Read-only list over an enum's constant array, which it keeps by reference. Lookups use each
 * constant's ordinal as its index: an element counts as found only if the array slot at its
 * ordinal holds that exact object. This makes contains, indexOf and lastIndexOf constant-time
 * checks rather than scans.
 */
package app.enums;

import kotlin.collections.AbstractList;
import kotlin.collections.ArraysKt;

import kotlin.jvm.internal.Intrinsics;

import java.io.Serializable;

public final class EnumEntriesList extends AbstractList implements EnumEntries, Serializable {

  public final Enum[] entries;

  public EnumEntriesList(Enum[] entries) {
    super();
    Intrinsics.checkNotNullParameter(entries, "entries");
    this.entries = entries;
  }

  @Override
  public int d() {
    return entries.length;
  }

  @Override
  public final boolean contains(Object element) {
    if (!(element instanceof Enum)) {
      return false;
    }
    return containsElement((Enum) element);
  }

  public boolean containsElement(Enum element) {
    Intrinsics.checkNotNullParameter(element, "element");
    // getOrNull returns null for an ordinal outside the array, so a constant with too large an
    // ordinal is rejected rather than throwing. Example: ordinal 5 against a 3-entry array gives
    // null, which does not equal the element, so the result is false.
    return ((Enum) ArraysKt.getOrNull((Object[]) entries, element.ordinal())) == element;
  }

  @Override
  public Enum get(int index) {
    AbstractList.l.a(index, entries.length);
    return entries[index];
  }

  @Override
  public final int indexOf(Object element) {
    // Anything that is not an Enum, including null, is reported as absent without a lookup.
    if (!(element instanceof Enum)) {
      return -1;
    }
    return indexOfElement((Enum) element);
  }

  public int indexOfElement(Enum element) {
    Intrinsics.checkNotNullParameter(element, "element");
    final int ord = element.ordinal();
    if (((Enum) ArraysKt.getOrNull((Object[]) entries, ord)) == element) {
      return ord;
    }
    return -1;
  }

  @Override
  public final int lastIndexOf(Object element) {
    if (!(element instanceof Enum)) {
      return -1;
    }
    return lastIndexOfElement((Enum) element);
  }

  public int lastIndexOfElement(Enum element) {
    Intrinsics.checkNotNullParameter(element, "element");
    // Each constant appears at most once, at its ordinal, so the last index always equals the
    // first.
    return indexOfElement(element);
  }
}
