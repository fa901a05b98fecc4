/*
 * A dialog fragment letting the user pick camera and/or gallery as an image source, with the shown
 * options taken from its arguments or saved state. Choices and cancellation are reported through
 * the fragment result API under REQUEST_KEY, and the receiver decodes the bundle with resultOk and
 * result. dialogOptionCodes is kept parallel to the displayed labels so a tapped index maps to its
 * code.
 */
package fragments;

import app.resources.StringResources;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentKt;

import java.util.ArrayList;

public class ChooseImageSourceDialogFragment extends DialogFragment
{
  public static final int CODE_GALLERY = 1;
  public static final int CODE_CAMERA = 2;

  /**
   * Empty marker annotation applied to the return of result.
   */
  public @interface ImageSource
  {}

  private static final String EXTRA_SHOW_GALLERY_OPTION = "show_gallery_option";
  private static final String EXTRA_SHOW_CAMERA_OPTION = "show_camera_option";
  private static final String RESULT_CODE = "result_code";
  private static final String RESULT = "result";
  public static final String REQUEST_KEY = "choose_image_source_request_key";

  public static final String FRAGMENT_TAG = "ImageTypeDialogFragment";

  private ArrayList<Integer> dialogOptionCodes;
  private boolean showGalleryOption;
  private boolean showCameraOption;

  /**
   * Both flags travel in the arguments; with both false the dialog shows an empty list.
   */
  public static ChooseImageSourceDialogFragment newInstance(boolean showCameraOption, boolean showGalleryOption)
  {
    ChooseImageSourceDialogFragment fragment = new ChooseImageSourceDialogFragment();
    Bundle args = new Bundle();
    args.putBoolean(EXTRA_SHOW_CAMERA_OPTION, showCameraOption);
    args.putBoolean(EXTRA_SHOW_GALLERY_OPTION, showGalleryOption);
    fragment.setArguments(args);
    return fragment;
  }

  @Override
  public void onCancel(DialogInterface dialog)
  {
    super.onCancel(dialog);
    Bundle result = new Bundle();
    result.putInt(RESULT_CODE, Activity.RESULT_CANCELED);
    // A cancel result carries no RESULT entry, so result() on it returns 0, matching neither code.
    FragmentKt.setFragmentResult(this, REQUEST_KEY, result);
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState)
  {
    // After recreation the saved flags are used in place of the arguments.
    if(savedInstanceState != null)
    {
      showCameraOption = savedInstanceState.getBoolean(EXTRA_SHOW_CAMERA_OPTION);
      showGalleryOption = savedInstanceState.getBoolean(EXTRA_SHOW_GALLERY_OPTION);
    }
    else
    {
      Bundle args = requireArguments();
      showCameraOption = args.getBoolean(EXTRA_SHOW_CAMERA_OPTION);
      showGalleryOption = args.getBoolean(EXTRA_SHOW_GALLERY_OPTION);
    }

    ArrayList<String> imageTypeOptionsList = new ArrayList<>();

    dialogOptionCodes = new ArrayList<>();

    // Inserting at index 0 puts camera ahead of gallery: with both shown, labels are [camera,
    // gallery] and codes [2, 1], so tapping index 0 yields CODE_CAMERA.
    if(showGalleryOption)
    {
      imageTypeOptionsList.add(0, getString(StringResources.media_capture_gallery));
      dialogOptionCodes.add(0, CODE_GALLERY);
    }
    if(showCameraOption)
    {
      imageTypeOptionsList.add(0, getString(StringResources.media_capture_camera));
      dialogOptionCodes.add(0, CODE_CAMERA);
    }

    String[] listOptions = new String[imageTypeOptionsList.size()];
    imageTypeOptionsList.toArray(listOptions);

    android.app.AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
    alertDialog.setTitle(StringResources.media_capture_select_source);
    alertDialog.setItems(listOptions, (dialog, which) -> {
      // which is the index of the tapped label, valid in dialogOptionCodes because both lists were
      // filled in step.
      int requestCode = dialogOptionCodes.get(which);
      switch(requestCode)
      {
        case CODE_GALLERY:
        {
          Bundle result = new Bundle();
          result.putInt(RESULT_CODE, Activity.RESULT_OK);
          result.putInt(RESULT, CODE_GALLERY);
          FragmentKt.setFragmentResult(this, REQUEST_KEY, result);
          break;
        }
        case CODE_CAMERA:
        {
          Bundle result = new Bundle();
          result.putInt(RESULT_CODE, Activity.RESULT_OK);
          result.putInt(RESULT, CODE_CAMERA);
          FragmentKt.setFragmentResult(this, REQUEST_KEY, result);
          break;
        }
      }
    });

    return alertDialog.create();
  }

  @ImageSource
  public static int result(Bundle bundle)
  {
    return bundle.getInt(RESULT);
  }

  public static boolean resultOk(Bundle bundle)
  {
    // True only for a selection; a cancellation carries RESULT_CANCELED.
    return bundle.getInt(RESULT_CODE) == Activity.RESULT_OK;
  }

  @Override
  public void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);
    // Keys match those read at the top of onCreateDialog so the flags are restored on recreation.
    outState.putBoolean(EXTRA_SHOW_CAMERA_OPTION, showCameraOption);
    outState.putBoolean(EXTRA_SHOW_GALLERY_OPTION, showGalleryOption);
  }
}
