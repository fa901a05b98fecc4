/*
 * Stores one row's coefficients as a singly linked list threaded through three parallel arrays,
 * where slot i holds a variable id, a value and the next slot index, kept in ascending id order
 * from head. Freed slots get id -1 and are reused: tail is the highest slot used while the arrays
 * have room and, once isFull is set, a freed slot, so inserts try it before scanning for a free
 * slot or doubling the arrays. addVariable, setVariable and removeVariable also adjust each
 * Variable's usageInRowCount and, unless told otherwise, its row membership. Lookups from id back
 * to Variable go through cache.indexedVariables.
 */
package solver.linkedrows;

import java.util.Arrays;

/**
 * <PRE>
 * Variables of a row, kept as a linked list over parallel arrays and
 * ordered by variable id.
 * </PRE>
 */
public class LinkedRowVariables implements Row.Variables {
  public final Row owner;
  public final Cache cache;

  /**
   * Index of the first slot in id order, or -1 when the row is empty.
   */
  public int head = -1;
  /**
   * Starts at -1 so that the first insert lands in slot 0 and moves tail to 0.
   */
  public int tail = -1;

  /**
   * Number of linked entries; every walk stops after size steps as well as at -1.
   */
  public int size;
  public int capacity;

  public boolean isFull;

  /**
   * Slot i of these three arrays forms one entry; they are always reallocated together to
   * capacity.
   */
  public int[] variableIds;
  public int[] nextIndices;
  public float[] values;

  /**
   * Only ever cleared in this class, when that variable is removed.
   */
  public Variable lastVariable;

  /**
   * Values closer to zero than this are treated as zero by addVariable.
   */
  public static float EPSILON = 1e-3f;

  public LinkedRowVariables(final Row owner, final Cache arrayRowCache) {
    this.size = 0;
    this.capacity = 8;
    lastVariable = null;
    variableIds = new int[capacity];
    nextIndices = new int[capacity];
    values = new float[capacity];
    isFull = false;
    this.owner = owner;
    this.cache = arrayRowCache;
  }

  /**
   * Returns the removed coefficient, or 0 when the variable is absent or the row empty; the slot's
   * id becomes -1 so a later insert can find it, and while full tail points at it for direct
   * reuse, while updateCache decides whether the Variable also drops this row.
   */
  @Override
  public final float removeVariable(final Variable variable, final boolean updateCache) {
    if (lastVariable == variable) {
      lastVariable = null;
    }

    if (head == -1) {
      return 0;
    }
    int element = head;
    int prev = -1;
    int count = 0;
    while (element != -1 && count < size) {
      if (variableIds[element] == variable.id) {
        if (element == head) {
          head = nextIndices[element];
        } else {
          nextIndices[prev] = nextIndices[element];
        }
        if (updateCache) {
          variable.removeFromRow(owner);
        }
        variable.usageInRowCount--;
        size--;
        variableIds[element] = -1;
        if (isFull) {
          tail = element;
        }
        return values[element];
      } else {
        prev = element;
        element = nextIndices[element];
      }
      count++;
    }
    return 0.0f;
  }

  @Override
  public int getSize() {
    return size;
  }

  @Override
  public void addVariable(final Variable variable, final float value, final boolean indicator) {
    // With EPSILON at 1e-3, adding 0.0005 changes nothing.
    if (value > -EPSILON && value < EPSILON) {
      return;
    }
    // The first entry of an empty row goes in slot 0.
    if (head == -1) {
      head = 0;
      values[head] = value;
      variableIds[head] = variable.id;
      nextIndices[head] = -1;
      variable.usageInRowCount++;
      variable.addToRow(owner);
      size++;
      if (!isFull) {
        tail++;
      }
      if (tail >= variableIds.length) {
        isFull = true;
        tail = variableIds.length - 1;
      }
      return;
    }
    int element = head;
    int end = tail;
    int prev = -1;
    // One pass finds an existing entry for the id and records in prev the last entry with a
    // smaller id, which is the insertion point because the list is sorted.
    for (int i = 0; element != -1 && i < size; i++) {
      if (variableIds[element] == variable.id) {
        // Sums into the existing coefficient: 0.4 plus -0.4005 leaves -0.0005, inside EPSILON, so
        // the entry is unlinked; any other result stays and the method returns.
        values[element] = values[element] + value;
        if (values[element] > -EPSILON && values[element] < (EPSILON)) {
          values[element] = 0;
        } else {
          return; // we got an update no need to continue
        }
        // we got a new 0 to clear
        if (element == head) {
          head = nextIndices[element];
        } else {
          nextIndices[prev] = nextIndices[element];
        }
        // indicator plays the role here that updateCache plays in removeVariable.
        if (indicator) {
          variable.removeFromRow(owner);
        }
        if (isFull) {
          tail = element;
        }
        variable.usageInRowCount--;
        size--;
        return;
      }
      if (variableIds[element] < variable.id) {
        prev = element;
      }
      element = nextIndices[element];
    }

    // Slot choice: the slot after tail while not full; when full, the slot tail records if it is
    // free, otherwise past the end.
    int idx;
    if (isFull) {
      if (variableIds[end] != -1) {
        idx = variableIds.length;
      } else {
        idx = end;
      }
    } else {
      idx = end + 1;
    }
    // Past the end but with fewer entries than slots, some slot is free, so the first one with id
    // -1 is taken.
    if (idx >= variableIds.length && size < variableIds.length) {
      for (int i = 0; i < variableIds.length; i++) {
        if (variableIds[i] == -1) {
          idx = i;
          break;
        }
      }
    }
    // No free slot: double the arrays and use the first new slot; with capacity 8 and 8 live
    // entries, idx becomes 8, capacity 16 and tail 7, and the increment below moves tail to 8.
    if (idx >= variableIds.length) {
      idx = variableIds.length;
      capacity *= 2;
      isFull = false;
      tail = idx - 1;
      values = Arrays.copyOf(values, capacity);
      variableIds = Arrays.copyOf(variableIds, capacity);
      nextIndices = Arrays.copyOf(nextIndices, capacity);
    }
    variableIds[idx] = variable.id;
    values[idx] = value;
    // Linking after the last smaller id, or at the front when every stored id is larger, keeps
    // ascending order.
    if (prev != -1) {
      nextIndices[idx] = nextIndices[prev];
      nextIndices[prev] = idx;
    } else {
      nextIndices[idx] = head;
      head = idx;
    }
    variable.usageInRowCount++;
    variable.addToRow(owner);
    size++;
    if (!isFull) {
      tail++; // really do it last :)
    }
    // tail reaching the array length means the entry went into a reused slot below it, so the
    // arrays count as full and tail is clamped to the last index.
    if (tail >= variableIds.length) {
      isFull = true;
      tail = variableIds.length - 1;
    }
  }

  /**
   * Tells each stored variable it has left this row, then resets the list; the arrays keep their
   * size and contents, and the next insert starts again at slot 0.
   */
  @Override
  public final void clear() {
    int element = head;
    int i = 0;
    while (element != -1 && i < size) {
      final Variable variable = cache.indexedVariables[variableIds[element]];
      if (variable != null) {
        variable.removeFromRow(owner);
      }
      element = nextIndices[element];
      i++;
    }
    head = -1;
    tail = -1;
    isFull = false;
    size = 0;
  }

  /**
   * Replaces row.variable here by row's own entries scaled by its coefficient: with this row 2x +
   * y and the row for x holding y:3 and z:1, the result is 7y + 2z and the returned value is the 2
   * that was removed.
   */
  @Override
  public float updateFromRow(final Row row, final boolean indicator) {
    float value = getValueFor(row.variable);
    removeVariable(row.variable, indicator);
    final Row.Variables variables = row.variables;
    int count = variables.getSize();
    for (int i = 0; i < count; i++) {
      final Variable variable = variables.getVariable(i);
      float amount = variables.getValueFor(variable);
      addVariable(variable, (value * amount), indicator);
    }
    return value;
  }

  /**
   * index counts positions in id order, not slots; an index at or past size gives null.
   */
  @Override
  public Variable getVariable(final int index) {
    Variable variable = null;
    int element = head;
    int i = 0;
    while (element != -1 && i < size) {
      if (i == index) {
        variable = cache.indexedVariables[variableIds[element]];
        break;
      }
      element = nextIndices[element];
      i++;
    }
    return variable;
  }

  @Override
  public void invert() {
    int element = head;
    int i = 0;
    while (element != -1 && i < size) {
      values[element] *= -1;
      element = nextIndices[element];
      i++;
    }
  }

  /**
   * Same walk as getVariable; an out-of-range index gives 0.
   */
  @Override
  public float getValueAt(final int index) {
    float value = 0;
    int element = head;
    int i = 0;
    while (element != -1 && i < size) {
      if (i == index) {
        value = values[element];
        break;
      }
      element = nextIndices[element];
      i++;
    }
    return value;
  }

  @Override
  public boolean containsVariable(final Variable variable) {
    if (head == -1) {
      return false;
    }
    int element = head;
    int i = 0;
    while (element != -1 && i < size) {
      if (variableIds[element] == variable.id) {
        return true;
      }
      element = nextIndices[element];
      i++;
    }
    return false;
  }

  /**
   * Overwrites instead of adding and has no EPSILON filter: only an exact 0 removes the variable,
   * also dropping its row membership; otherwise insertion follows addVariable.
   */
  @Override
  public final void setVariable(final Variable variable, final float value) {
    if (value == 0) {
      removeVariable(variable, true);
      return;
    }
    if (head == -1) {
      head = 0;
      values[head] = value;
      variableIds[head] = variable.id;
      nextIndices[head] = -1;
      variable.usageInRowCount++;
      variable.addToRow(owner);
      size++;
      if (!isFull) {
        tail++;
      }
      if (tail >= variableIds.length) {
        isFull = true;
        tail = variableIds.length - 1;
      }
      return;
    }
    int element = head;
    int end = tail;
    int prev = -1;
    for (int i = 0; element != -1 && i < size; i++) {
      if (variableIds[element] == variable.id) {
        values[element] = value;
        return;

      }
      if (variableIds[element] < variable.id) {
        prev = element;
      }
      element = nextIndices[element];
    }

    int idx;
    if (isFull) {
      if (variableIds[end] != -1) {
        idx = variableIds.length;
      } else {
        idx = end;
      }
    } else {
      idx = end + 1;
    }

    if (idx >= variableIds.length && size < variableIds.length) {
      for (int i = 0; i < variableIds.length; i++) {
        if (variableIds[i] == -1) {
          idx = i;
          break;
        }
      }
    }
    if (idx >= variableIds.length) {
      idx = variableIds.length;
      capacity *= 2;
      isFull = false;
      tail = idx - 1;
      values = Arrays.copyOf(values, capacity);
      variableIds = Arrays.copyOf(variableIds, capacity);
      nextIndices = Arrays.copyOf(nextIndices, capacity);
    }
    variableIds[idx] = variable.id;
    values[idx] = value;
    if (prev != -1) {
      nextIndices[idx] = nextIndices[prev];
      nextIndices[prev] = idx;
    } else {
      nextIndices[idx] = head;
      head = idx;
    }
    variable.usageInRowCount++;
    variable.addToRow(owner);
    size++;
    if (!isFull) {
      tail++; // really do it last :)
    }
    // Unlike addVariable, this also marks the arrays full as soon as size reaches their length.
    if (size >= variableIds.length) {
      isFull = true;
    }
    if (tail >= variableIds.length) {
      isFull = true;
      tail = variableIds.length - 1;
    }
  }

  /**
   * An absent variable gives 0, so absent and zero coefficients look the same to callers.
   */
  @Override
  public final float getValueFor(final Variable variable) {
    int element = head;
    int i = 0;
    while (element != -1 && i < size) {
      if (variableIds[element] == variable.id) {
        return values[element];
      }
      element = nextIndices[element];
      i++;
    }
    return 0.0f;
  }

  /**
   * A zero amount gives infinite or NaN values, since float division does not throw.
   */
  @Override
  public void divideByAmount(final float amount) {
    int element = head;
    int i = 0;
    while (element != -1 && i < size) {
      values[element] /= amount;
      element = nextIndices[element];
      i++;
    }
  }

  /**
   * Lists entries in id order as " -> value : variable".
   */
  @Override
  public String toString() {
    String str = "";
    int element = head;
    int i = 0;
    while (element != -1 && i < size) {
      str += " -> ";
      str += values[element] + " : ";
      final Variable variable = cache.indexedVariables[variableIds[element]];
      str += variable;
      element = nextIndices[element];
      i++;
    }
    return str;
  }
}
