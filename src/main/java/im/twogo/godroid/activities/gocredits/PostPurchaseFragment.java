/*
 * Shows the result of a completed purchase: an introduction, an icon, a body text, a button that
 * closes the hosting activity and a button that shares text about the purchase. newInstance puts a
 * ProductUpdate into the fragment's arguments. onCreateView inflates the layout and caches the
 * five views in fields, then onViewCreated reads the ProductUpdate back and fills those views. The
 * fields are set only in onCreateView, so onViewCreated relies on the fragment lifecycle calling
 * that first.
 */
package im.twogo.godroid.activities.gocredits;

import app.resources.ViewIds;
import app.resources.LayoutIds;

import purchase.ProductUpdate;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.fragment.app.Fragment;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import app.db.CompatUtils;
import app.db.ViewUtils;

import app.icons.IconSource;

public final class PostPurchaseFragment extends Fragment {

    /**
     * Argument key; the dialog activity uses the same literal as its intent extra key.
     */
    private static final String EXTRA_PURCHASE_INFORMATION = "extra_purchase_information";
    /**
     * Tag under which the dialog activity adds this fragment.
     */
    public static final String FRAGMENT_TAG = "post_purchase_fragment_tag";
    /**
     * Single instance that holds the factory method, built through the marker constructor with
     * null.
     */
    public static final Companion Companion = new Companion(null);
    private TextView introductionView;
    private AppCompatImageView iconView;
    private TextView bodyView;
    private Button neutralButtonView;
    private Button shareButtonView;

    @SuppressWarnings("DataFlowIssue")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Fails at once with an exception if inflater is null.
        Intrinsics.checkNotNullParameter(inflater, "inflater");
        View rootView = inflater.inflate(LayoutIds.fragment_post_purchase, container, false);
        Intrinsics.checkNotNullExpressionValue(rootView, "inflate(...)");
        // Each lookup is checked for null, so a layout without one of these ids fails here, with
        // the expression text in the message, rather than later.
        View findViewById = rootView.findViewById(ViewIds.post_purchase_introduction);
        Intrinsics.checkNotNullExpressionValue(findViewById, "findViewById(...)");
        this.introductionView = (TextView) findViewById;
        View findViewById2 = rootView.findViewById(ViewIds.post_purchase_icon);
        Intrinsics.checkNotNullExpressionValue(findViewById2, "findViewById(...)");
        this.iconView = (AppCompatImageView) findViewById2;
        View findViewById3 = rootView.findViewById(ViewIds.post_purchase_body);
        Intrinsics.checkNotNullExpressionValue(findViewById3, "findViewById(...)");
        this.bodyView = (TextView) findViewById3;
        View findViewById4 = rootView.findViewById(ViewIds.post_purchase_neutral_button);
        Intrinsics.checkNotNullExpressionValue(findViewById4, "findViewById(...)");
        this.neutralButtonView = (Button) findViewById4;
        View findViewById5 = rootView.findViewById(ViewIds.post_purchase_share_button);
        Intrinsics.checkNotNullExpressionValue(findViewById5, "findViewById(...)");
        this.shareButtonView = (Button) findViewById5;
        return rootView;
    }

    @SuppressWarnings("NullableProblems")
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Intrinsics.checkNotNullParameter(view, "view");
        super.onViewCreated(view, savedInstanceState);
        // Reads back the ProductUpdate that newInstance stored. requireArguments throws
        // IllegalStateException when the fragment was created without arguments.
        ProductUpdate purchaseInfo = CompatUtils.getParcelableNonNull(
                requireArguments(),
                EXTRA_PURCHASE_INFORMATION,
                ProductUpdate.class
        );
        TextView textView = this.introductionView;
        Button shareButton = null;
        // Throws UninitializedPropertyAccessException naming the field if onCreateView has not set
        // it, so the null assignment after it never runs. The same guard precedes each view below.
        if (textView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("introductionView");
            textView = null;
        }
        textView.setText(purchaseInfo.getIntroduction());
        AppCompatImageView appCompatImageView2 = this.iconView;
        if (appCompatImageView2 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("iconView");
            appCompatImageView2 = null;
        }
        IconSource iconSource = purchaseInfo.getIcon();
        // The icon source needs a context to resolve its resource id, and requireContext throws if
        // the fragment is not attached.
        Context requireContext = requireContext();
        Intrinsics.checkNotNullExpressionValue(requireContext, "requireContext(...)");
        appCompatImageView2.setImageResource(iconSource.getIconResourceId(requireContext));
        TextView textView2 = this.bodyView;
        if (textView2 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("bodyView");
            textView2 = null;
        }
        textView2.setText(purchaseInfo.getBody());
        Button button = this.neutralButtonView;
        if (button == null) {
            Intrinsics.throwUninitializedPropertyAccessException("neutralButtonView");
            button = null;
        }
        // Finishes the whole hosting activity, not just this fragment.
        button.setOnClickListener(view1 -> requireActivity().finish());
        Button button2 = this.shareButtonView;
        if (button2 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("shareButtonView");
        } else {
            shareButton = button2;
        }
        // The listener captures purchaseInfo, so the share subject and text are read from that
        // object when the button is clicked.
        shareButton.setOnClickListener(view1 -> ViewUtils.startShareChooser(purchaseInfo.getShareSubject(), purchaseInfo.getShareText(), requireActivity()));
    }

    public static final class Companion {
        private Companion() {
        }

        public /* synthetic */ Companion(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }

        public final PostPurchaseFragment newInstance(ProductUpdate purchaseInformation) {
            Intrinsics.checkNotNullParameter(purchaseInformation, "purchaseInformation");
            PostPurchaseFragment fragment = new PostPurchaseFragment();
            Bundle args = new Bundle();
            args.putParcelable(PostPurchaseFragment.EXTRA_PURCHASE_INFORMATION, purchaseInformation);
            fragment.setArguments(args);
            return fragment;
        }
    }
}
