package fragments;

import app.resources.StringResources;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import java.util.ArrayList;

/**
 * Image type dialog: prompts user to choose an image source. Instantiate
 * with {@link ImageTypeDialogFragment#newInstance(boolean, boolean, boolean, boolean)}.
 *
 * Consumers must implement the {@link ImageTypeDialogListener} interface to receive updates
 * about user selections.
 */
public class ImageTypeDialogFragment extends DialogFragment {

    /**
     * Tag under which the dialog is expected to be shown and found.
     */
    public static final String FRAGMENT_TAG = "ImageTypeDialogFragment";

    // map from index of selected value to a code indicating a selected value of interest
    private static final int CODE_GALLERY = 0;
    /**
     * These values only need to be distinct. They are read back through dialogOptionCodes, never
     * used as row positions.
     */
    private static final int CODE_CAMERA = 1;
    private static final int CODE_NONE = 2;
    private static final int CODE_DELETE = 3;

    /**
     * The same keys are used for the arguments and for the saved instance state.
     */
    private static final String EXTRA_SHOW_CAMERA_OPTION = "show_camera_option";
    private static final String EXTRA_SHOW_GALLERY_OPTION = "show_gallery_option";
    private static final String EXTRA_SHOW_NONE_OPTION = "show_none_option";
    private static final String EXTRA_SHOW_DELETE_OPTION = "show_delete_option";

    private boolean showCameraOption;
    private boolean showGalleryOption;
    private boolean showNoneOption;
    private boolean showDeleteOption;

    private ImageTypeDialogListener listener;
    /**
     * Kept parallel to the item list: entry i is the code for row i.
     */
    private ArrayList<Integer> dialogOptionCodes;

    /**
     * Instantiates the dialog and puts the show options parameters into the arguments.
     *
     * @param showNoneOption    True to show the 'none' option, false otherwise
     * @param showCameraOption  True to show the camera option, false otherwise
     * @param showGalleryOption True to show the gallery option, false otherwise
     * @param showDeleteOption  True to show the 'delete' option, false otherwise
     */
    public static ImageTypeDialogFragment newInstance(boolean showNoneOption,
                                                      boolean showCameraOption,
                                                      boolean showGalleryOption,
                                                      boolean showDeleteOption) {
        ImageTypeDialogFragment dialog = new ImageTypeDialogFragment();
        Bundle args = new Bundle();
        args.putBoolean(EXTRA_SHOW_CAMERA_OPTION, showCameraOption);
        args.putBoolean(EXTRA_SHOW_GALLERY_OPTION, showGalleryOption);
        args.putBoolean(EXTRA_SHOW_NONE_OPTION, showNoneOption);
        args.putBoolean(EXTRA_SHOW_DELETE_OPTION, showDeleteOption);
        dialog.setArguments(args);
        return dialog;
    }

    /**
     * Hosting activities must implement this interface.
     */
    public interface ImageTypeDialogListener {
        /**
         * Gets called if the user presses the back button.
         */
        void onImageTypeDialogBackPressed();

        /**
         * Gets called if the user canceled the dialog.
         */
        void onImageTypeDialogCancel();

        /**
         * Gets called if the user selects the camera option.
         */
        void onImageTypeDialogCameraCapture();

        /**
         * Gets called if the user selects the delete option.
         */
        void onImageTypeDialogDelete();

        /**
         * Gets called if the user selects the gallery option.
         */
        void onImageTypeDialogGalleryCapture();

        /**
         * Gets called if the user selects the none option.
         */
        void onImageTypeDialogNone();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The listener must be the Context the fragment is attached to. Any other host fails here
        // with ClassCastException.
        if (context instanceof ImageTypeDialogListener) {
            listener = (ImageTypeDialogListener) context;
        } else {
            throw new ClassCastException(
                    context + " must implement ImageTypeDialogFragment interface.");
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Every cancel of the dialog reaches this method, not only the back key.
        super.onCancel(dialog);
        listener.onImageTypeDialogBackPressed();
        listener.onImageTypeDialogCancel();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // if this dialog is reconstructed from a saved state
        if (savedInstanceState != null) {
            // Saved state wins over the arguments. Both hold the same four flags, since
            // onSaveInstanceState writes the current fields under the same keys.
            showCameraOption = savedInstanceState.getBoolean(EXTRA_SHOW_CAMERA_OPTION);
            showGalleryOption = savedInstanceState.getBoolean(EXTRA_SHOW_GALLERY_OPTION);
            showNoneOption = savedInstanceState.getBoolean(EXTRA_SHOW_NONE_OPTION);
            showDeleteOption = savedInstanceState.getBoolean(EXTRA_SHOW_DELETE_OPTION);
        } else {
            // Throws IllegalStateException when the fragment was built without arguments, so
            // create it through newInstance.
            Bundle args = requireArguments();
            showCameraOption = args.getBoolean(EXTRA_SHOW_CAMERA_OPTION);
            showGalleryOption = args.getBoolean(EXTRA_SHOW_GALLERY_OPTION);
            showNoneOption = args.getBoolean(EXTRA_SHOW_NONE_OPTION);
            showDeleteOption = args.getBoolean(EXTRA_SHOW_DELETE_OPTION);
        }

        final ArrayList<String> dialogOptions = new ArrayList<>();
        dialogOptionCodes = new ArrayList<>();

        // Gallery and then camera are both inserted at position 0, so camera ends up first. For
        // example, camera, gallery and none shown gives rows [camera, gallery, none] and codes [1,
        // 0, 2].
        if (showGalleryOption) {
            dialogOptions.add(0, getString(StringResources.media_capture_gallery));
            dialogOptionCodes.add(0, CODE_GALLERY);
        }

        if (showCameraOption) {
            dialogOptions.add(0, getString(StringResources.media_capture_camera));
            dialogOptionCodes.add(0, CODE_CAMERA);
        }

        // None and delete exclude each other. When both or neither are requested, neither row is
        // shown.
        if (showNoneOption && !showDeleteOption) {
            dialogOptions.add(getString(StringResources.media_capture_none));
            dialogOptionCodes.add(CODE_NONE);
        } else if (!showNoneOption && showDeleteOption) {
            dialogOptions.add(getString(StringResources.media_capture_delete));
            dialogOptionCodes.add(CODE_DELETE);
        }

        // With every option off, this array is empty and the dialog shows only its title.
        String[] dialogOptionsArray = new String[dialogOptions.size()];
        dialogOptions.toArray(dialogOptionsArray);

        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(StringResources.media_capture_select_source);
        builder.setItems(dialogOptionsArray, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // which is the row position; it is unboxed from Integer here.
                switch (dialogOptionCodes.get(which)) {
                    case CODE_GALLERY:
                        listener.onImageTypeDialogGalleryCapture();
                        break;

                    case CODE_CAMERA:
                        listener.onImageTypeDialogCameraCapture();
                        break;

                    case CODE_NONE:
                        listener.onImageTypeDialogNone();
                        break;

                    case CODE_DELETE:
                        listener.onImageTypeDialogDelete();
                        break;

                    default:
                        break;
                }
            }
        });

        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                listener.onImageTypeDialogCancel();
            }
        });

        return builder.create();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(EXTRA_SHOW_CAMERA_OPTION, showCameraOption);
        outState.putBoolean(EXTRA_SHOW_GALLERY_OPTION, showGalleryOption);
        outState.putBoolean(EXTRA_SHOW_NONE_OPTION, showNoneOption);
        outState.putBoolean(EXTRA_SHOW_DELETE_OPTION, showDeleteOption);
    }
}
