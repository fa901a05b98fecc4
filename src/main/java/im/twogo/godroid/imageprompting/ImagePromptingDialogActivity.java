/*
 * Shows a dialog that first displays a loading view and, after one second, replaces it with an
 * image picker. Picking an option shows the loading view again while the chosen download runs. On
 * success the dialog finishes; on failure the picker returns. The lazily resolved container
 * FrameLayout is emptied before every swap, so it holds one child at a time. Download
 * subscriptions are collected in downloadDisposables, which onDestroy clears.
 */
package im.twogo.godroid.imageprompting;

import kotlin.Lazy;
import kotlin.Unit;

import kotlin.collections.CollectionsKt;
import kotlin.collections.CollectionsKt;

import app.resources.LayoutIds;
import app.resources.StringResources;
import app.resources.ViewIds;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import imagepicker.ui.ImagePickerOption;
import imagepicker.ui.ImagePickerView;
import imagepicker.ui.LoadingView;
import imagepicker.ui.SampleImages;

import io.reactivex.rxjava3.schedulers.Schedulers;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;

import im.twogo.godroid.activities.GoDialogActivity;

import io.reactivex.rxjava3.core.Single;

import io.reactivex.rxjava3.disposables.CompositeDisposable;

public final class ImagePromptingDialogActivity extends GoDialogActivity {

  public static final ImagePromptingDialogActivity.Companion companion = new ImagePromptingDialogActivity.Companion(null);
  public final Lazy imageGenerationContainer$delegate = this.lazyView(ViewIds.image_generation_container);
  private final CompositeDisposable downloadDisposables = new CompositeDisposable();

  /**
   * Rebuilds the picker and offers only the first sample image. It runs both after the initial
   * delay and as the download error handler, so a failed download brings the options back.
   */
  public static final void showPromptOptions(final ImagePromptingDialogActivity activity) {
    activity.getImageGenerationContainer().removeAllViews();
    final ImagePickerView pickerView = new ImagePickerView(activity, null, 0, 6, null);
    // The listener's untyped arguments are cast to the option, the typed input and the download
    // Single before being handed on.
    pickerView.setListener((option, input, fileDownload) -> onPromptOptionSelected(activity, (ImagePickerOption) option, (String) input, (Single) fileDownload));
    activity.getImageGenerationContainer().addView(pickerView);
    pickerView.showOptions(CollectionsKt.listOf(CollectionsKt.first(SampleImages.getSamples())));
  }

  /**
   * Returns Unit to fit the listener's Kotlin function type. The option is only null-checked; the
   * download Single alone decides the outcome.
   */
  public static final Unit onPromptOptionSelected(ImagePromptingDialogActivity activity, ImagePickerOption option, String input, Single fileDownload) {
    Intrinsics.checkNotNullParameter(option, "option");
    Intrinsics.checkNotNullParameter(fileDownload, "fileDownload");
    activity.getImageGenerationContainer().removeAllViews();
    // This loading view stays until the subscription below emits. The download runs on the io
    // scheduler, and results arrive on the main thread, where views may be changed.
    activity.getImageGenerationContainer().addView(new LoadingView(activity, null, 0, 6, null));
    // Finishes the dialog once the download completes; on error the options are shown again.
    activity.downloadDisposables.add(fileDownload.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new FinishActivityConsumer(activity), throwable -> showPromptOptions(activity)));
    return Unit.INSTANCE;
  }

  public final FrameLayout getImageGenerationContainer() {
    return (FrameLayout) this.imageGenerationContainer$delegate.getValue();
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    this.setScreenContent(LayoutIds.image_generation_dialog_view);
    this.setTitle(this.getString(StringResources.image_generation_title));
    // Placeholder shown during the fixed 1000 ms delay posted to the main looper before the
    // options appear.
    this.getImageGenerationContainer().addView(new LoadingView(this, null, 0, 6, null));
    (new Handler(Looper.getMainLooper())).postDelayed(new Runnable() {
      public void run() {
        ImagePromptingDialogActivity.showPromptOptions(ImagePromptingDialogActivity.this);
      }
    }, 1000L);
  }

  @Override
  public void onDestroy() {
    // Clearing disposes pending downloads before super runs, so their callbacks cannot finish or
    // rebuild this dialog after destruction.
    downloadDisposables.clear();
    super.onDestroy();
  }

  public static final class Companion {
    public Companion(DefaultConstructorMarker marker) {
      this();
    }

    public Companion() {
    }
  }
}
