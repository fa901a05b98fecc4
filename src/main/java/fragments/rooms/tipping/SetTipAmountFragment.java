package fragments.rooms.tipping;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import app.resources.LayoutIds;
import app.resources.ViewIds;
import app.room.join.TipInformation;

import fragments.GoFragment;

import im.twogo.godroid.R;

/**
 * Dialog in which a room's owner enters a new tip amount. The amount may not exceed the room's
 * maximum; the chosen tip goes to the host as the fragment result "set_tip_amount_request_key"
 * (GoFragment's result bundle: OK with the new TipInformation, or cancelled).
 */
public class SetTipAmountFragment extends DialogFragment {

	public static final String FRAGMENT_TAG = "SetTipAmountFragment";
	public static final String REQUEST_KEY = "set_tip_amount_request_key";

	private static final String ARG_TIP_INFORMATION = "tip_information";

	public static SetTipAmountFragment newInstance(TipInformation tipInformation) {
		SetTipAmountFragment fragment = new SetTipAmountFragment();
		Bundle args = new Bundle();
		args.putParcelable(ARG_TIP_INFORMATION, tipInformation);
		fragment.setArguments(args);
		return fragment;
	}

	public static String getFRAGMENT_TAG() {
		return FRAGMENT_TAG;
	}

	public static boolean resultOk(Bundle result) {
		return GoFragment.isResultOk(result);
	}

	/**
	 * The new tip of an OK result, or null for a cancelled one.
	 */
	public static TipInformation result(Bundle result) {
		return GoFragment.getParcelableResult(result, TipInformation.class);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(LayoutIds.fragment_set_tip_amount, container, false);
		TipInformation tip = requireArguments().getParcelable(ARG_TIP_INFORMATION);
		EditText input = view.findViewById(ViewIds.set_tip_amount_input);
		TextView maximumView = view.findViewById(ViewIds.set_tip_amount_maximum);
		input.setText(formatAmount(tip.getDefaultOrCurrent()));

		view.findViewById(ViewIds.set_tip_amount_actions_negative).setOnClickListener(v -> {
			getParentFragmentManager().setFragmentResult(REQUEST_KEY, GoFragment.forCanceled());
			dismiss();
		});
		view.findViewById(ViewIds.set_tip_amount_actions_positive).setOnClickListener(v -> {
			double amount;
			try {
				amount = Double.parseDouble(input.getText().toString().trim());
			} catch (NumberFormatException e) {
				return;
			}
			// An amount above the maximum (or any amount where the room has none) is refused.
			if (amount < 0 || amount > tip.getMaximum()) {
				maximumView.setText(amount < 0 ? R.string.reactions_enter_new_tip_amount_minimum : R.string.reactions_enter_new_tip_amount_maximum);
				maximumView.setVisibility(View.VISIBLE);
				return;
			}
			getParentFragmentManager().setFragmentResult(REQUEST_KEY, GoFragment.forOkay(tip.capToMaximum(amount)));
			dismiss();
		});
		return view;
	}

	private static String formatAmount(double amount) {
		return amount == Math.rint(amount) ? String.valueOf((long) amount) : String.valueOf(amount);
	}
}
