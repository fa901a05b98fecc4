/*
 * A table row showing the text of a TextKey category. setCategory stores the key, sets
 * match-parent width with a 20-pixel top margin, and caches the name view on first use.
 */
package views;

import app.db.TextKey;
import app.resources.ViewIds;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

public class CategoryRow extends TableRow {
	private TextKey category;
	private TextView categoryName;

	

	public CategoryRow( Context context) {
		this(context, null);
	}

	public String getValue() {
		// Throws NullPointerException if called before setCategory has stored a key.
		return category.getText();
	}

	public void setCategory(TextKey value) {
		category = value;

		TableLayout.LayoutParams params = new TableLayout.LayoutParams(
				TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT);
		params.setMargins(0, 20, 0, 0);
		setLayoutParams(params);

		if (this.categoryName == null) {
			categoryName = (TextView) findViewById(ViewIds.category_name);
		}
		this.categoryName.setText(value.getText());
	}

	public CategoryRow( Context context,  AttributeSet attrs) {
		super(context, attrs);
	}
}
