package views;

import app.resources.LayoutIds;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TableLayout;

import app.db.MessageSlot;
import app.db.TextKey;
import app.db.ViewUtils;

/**
 * Root table of a profile view, holding category rows and field rows.
 *
 * @see android.widget.TableLayout
 */
public class GoProfileTable extends TableLayout {

    /**
     * Inflates the category and field rows of this table.
     */
    final LayoutInflater layoutInflater;

    public GoProfileTable(Context context) {
        this(context, null);
    }

    public GoProfileTable(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);

        layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Adds a category heading to the end of the table.
     */
    public void addCategory(TextKey category) {
        // Appending means inserting at the current child count.
        addCategory(category, this.getChildCount());
    }

    /**
     * Adds a category heading at a specified position in the table.
     */
    public void addCategory(TextKey category, int position) {
        // Ensure there are no duplicate categories.
        if (!categoryExists(category)) {
            // Inflated without attaching, so the table supplies the layout params and the row can
            // be added at the requested index.
            CategoryRow categoryView = (CategoryRow) layoutInflater.inflate(LayoutIds.profile_view_category, this, false);
            categoryView.setCategory(category);
            // A duplicate caption is skipped silently, and the position is then ignored.
            this.addView(categoryView, position);
        }
    }

    /**
     * Returns true if a new row has to be added for the message slot. If a row with the slot's key
     * already exists, it is updated when its content changed and false is returned.
     */
    public boolean addNewField(MessageSlot messageSlot) {
        // Rows match by key against the row headline. Returns true only when no row has the key,
        // and callers then inflate a new row. Otherwise the first matching row is updated in place
        // when its content differs.
        if (fieldExists(messageSlot)) {
            // The field exists; only update it if its contents have changed.
            if (!fieldHasNewContent(messageSlot)) {
                return false;
            }
            // Find the row this slot is going to update.
            for (int i = 0; i < this.getChildCount(); i++) {
                View child = this.getChildAt(i);
                if (child instanceof FieldRow) {
                    FieldRow fieldRowChild = (FieldRow) child;
                    if (messageSlot.getKey().equals(fieldRowChild.getHeadline())) {
                        // Update the existing field.
                        fieldRowChild.setField(messageSlot);
                        return false;
                    }
                }
            }
        }
        // There was no field, therefore we can add one.
        return true;
    }

    /**
     * Determines whether an exact category exists in the table.
     */
    public boolean categoryExists(TextKey category) {
        for (int index = 0; index < this.getChildCount(); index++) {
            View foundRow = this.getChildAt(index);
            if (foundRow instanceof CategoryRow) {
                CategoryRow categoryRow = (CategoryRow) foundRow;
                // The comparison uses the category text, so two keys with the same text count as
                // one category.
                if (category.getText().equals(categoryRow.getValue())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Determines whether a field row with the key of the supplied message slot exists in the table.
     */
    public boolean fieldExists(MessageSlot messageSlot) {
        for (int i = 0; i < this.getChildCount(); i++) {
            View child = this.getChildAt(i);
            if (child instanceof FieldRow) {
                FieldRow fieldRowChild = (FieldRow) child;
                // Slot exists as long as the key is the same.
                if (messageSlot.getKey().equals(fieldRowChild.getHeadline())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Determines whether a potential new message slot's payload has the same content of a current display
     * row within this table. If it does have the same content, false is returned.
     */
    public boolean fieldHasNewContent(MessageSlot messageSlot) {
        // Passing through addNewField, this runs only after fieldExists found a row with the same
        // matching rule, so the lookup finds that row as well.
        return !getTableFieldContent(messageSlot).equals(messageSlot.getPayload());
    }

    /**
     * This method returns the content of a row in this table as a object. If it can not find a row it
     * will return null.
     */
    public Object getTableFieldContent(MessageSlot messageSlot) {
        for (int i = 0; i < this.getChildCount(); i++) {
            View child = this.getChildAt(i);
            if (child instanceof FieldRow) {
                FieldRow fieldRowChild = (FieldRow) child;
                // Slot exists as long as the key is the same.
                if (messageSlot.getKey().equals(fieldRowChild.getHeadline())) {
                    // Only the first row with a matching key is considered.
                    return fieldRowChild.getContent();
                }
            }
        }
        return null;
    }

    /**
     * Removes a category with a unique caption from this table.
     */
    public boolean removeCategory(TextKey category) {
        for (int index = 0; index < this.getChildCount(); index++) {
            View foundRow = this.getChildAt(index);
            if (foundRow instanceof CategoryRow) {
                CategoryRow categoryRow = (CategoryRow) foundRow;
                if (category.getText().equals(categoryRow.getValue())) {
                    this.removeViewAt(index);
                    // Remove the rows that follow, up to the next category.
                    while (!(this.getChildAt(index) instanceof CategoryRow) && index < this.getChildCount()) {
                        this.removeViewAt(index);
                    }
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Removes a field from this table.
     */
    public boolean removeField(MessageSlot messageSlot) {
        for (int i = 0; i < this.getChildCount(); i++) {
            View child = this.getChildAt(i);
            if (child instanceof FieldRow) {
                FieldRow fieldRowChild = (FieldRow) child;
                // Slot exists as long as the key is the same.
                if (messageSlot.getKey().equals(fieldRowChild.getHeadline())) {
                    // Only the first row with a matching key is removed.
                    this.removeViewAt(i);
                    return true;
                }
            }
        }
        // This child was not found.
        return false;
    }


    public void updateFieldAirtimeBalance(MessageSlot messageSlot) {
        updateFieldAirtimeBalance(messageSlot, this.getChildCount());
    }

    /**
     * Adds, or updates, the star level display.
     */
    public void updateFieldStarLevel(MessageSlot messageSlot) {
        updateFieldStarLevel(messageSlot, this.getChildCount());
    }

    public void updateFieldStarProgress(MessageSlot messageSlot) {
        updateFieldStarProgress(messageSlot, this.getChildCount());
    }

    /**
     * Adds, or updates, a field containing text information.
     */
    public void updateFieldText(MessageSlot messageSlot) {
        updateFieldText(messageSlot, this.getChildCount());
    }

    public void updateFieldWithdrawAirtime(MessageSlot messageSlot) {
        updateFieldWithdrawAirtime(messageSlot, this.getChildCount());
    }

    public void updateFieldAirtimeBalance(MessageSlot messageSlot, int position) {
        // Null, empty and "-1" payloads all become "" before the comparison in addNewField. A row
        // then is not refreshed when only the form of an empty value differs.
        if (messageSlot.getPayload() == null) {
            messageSlot.setPayload("");
        } else if (!ViewUtils.hasLength(messageSlot.getPayload().toString())) {
            messageSlot.setPayload("");
        } else if (messageSlot.getPayload().toString().equals("-1")) {
            messageSlot.setPayload("");
        }

        if (addNewField(messageSlot)) {
            // The cast requires the root of this layout to be an AirtimeBalanceFieldRow.
            AirtimeBalanceFieldRow fieldRow = (AirtimeBalanceFieldRow) layoutInflater.inflate(LayoutIds.profile_view_field_airtime_balance, this, false);
            fieldRow.setField(messageSlot);
            this.addView(fieldRow, position);
        }
    }

    public void updateFieldStarLevel(MessageSlot messageSlot, int position) {

        // Star rows use "-1" as their no-value payload and keep an incoming "-1", unlike the text
        // rows, which turn "-1" into "".
        if (messageSlot.getPayload() == null) {
            messageSlot.setPayload("-1");
        } else if (!ViewUtils.hasLength(messageSlot.getPayload().toString())) {
            messageSlot.setPayload("-1");
        }

        // The position is used only when a new row is inserted. An existing row keeps its place.
        if (addNewField(messageSlot)) {
            // This field has not been loaded. Create it as a child of this screen.
            StarLevelFieldRow fieldRow = (StarLevelFieldRow) layoutInflater.inflate(
                    LayoutIds.profile_view_field_star_level,
                    this,
                    false
            );
            fieldRow.setField(messageSlot);
            this.addView(fieldRow, position);
        }
    }

    public void updateFieldStarProgress(MessageSlot messageSlot, int position) {

        if (messageSlot.getPayload() == null) {
            messageSlot.setPayload("-1");
        } else if (!ViewUtils.hasLength(messageSlot.getPayload().toString())) {
            messageSlot.setPayload("-1");
        }

        if (addNewField(messageSlot)) {
            // This field has not been loaded. Create it as a child of this screen.
            StarProgressFieldRow fieldRow = (StarProgressFieldRow) layoutInflater.inflate(
                    LayoutIds.profile_view_field_star_progress,
                    this,
                    false
            );
            fieldRow.setField(messageSlot);
            this.addView(fieldRow, position);
        }
    }

    public void updateFieldText(MessageSlot messageSlot, int position) {

        if (messageSlot.getPayload() == null) {
            messageSlot.setPayload("");
        } else if (!ViewUtils.hasLength(messageSlot.getPayload().toString())) {
            messageSlot.setPayload("");
        } else if (messageSlot.getPayload().toString().equals("-1")) {
            messageSlot.setPayload("");
        }

        if (addNewField(messageSlot)) {
            // This field has not been loaded. Create it as a child of this screen.
            TextFieldRow fieldRow = (TextFieldRow) layoutInflater.inflate(LayoutIds.profile_view_field, this, false);
            fieldRow.setField(messageSlot);
            this.addView(fieldRow, position);
        }
    }


    public void updateFieldWithdrawAirtime(MessageSlot messageSlot, int position) {
        if (messageSlot.getPayload() == null) {
            messageSlot.setPayload("");
        } else if (!ViewUtils.hasLength(messageSlot.getPayload().toString())) {
            messageSlot.setPayload("");
        } else if (messageSlot.getPayload().toString().equals("-1")) {
            messageSlot.setPayload("");
        }

        if (addNewField(messageSlot)) {
            WithdrawAirtimeFieldRow fieldRow = (WithdrawAirtimeFieldRow) layoutInflater.inflate(LayoutIds.profile_view_field_withdraw_airtime, this, false);
            fieldRow.setField(messageSlot);
            this.addView(fieldRow, position);
        }
    }
}
