/*
 * A custom layout view that inflates a fixed layout and fills a single text view with an ad and
 * dice-roll summary built from counters the caller passes to updateAdLogging.
 */
package fragments;

import app.resources.LayoutIds;
import app.resources.ViewIds;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class AdLogView extends RelativeLayout
{
  /**
   * Seven placeholders filled in order: four integers, two rates rounded to whole percent, then
   * the last-seen time; %n gives platform line breaks and %% a literal percent sign.
   */
  private static final String DICE_ROLL_SUMMARY = "%d dice rolls (%d successful)%n%d ad requests (%d filled)%nAd unit fill rate: %.0f%%%nPerceived fill rate: %.0f%%%nLast ad seen %s";
  private final TextView requestsSummaryView;

  public AdLogView(Context context)
  {
    super(context, null);

    LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    inflater.inflate(LayoutIds.ad_log_view, this);

    // Must run after inflate attaches the layout to this view, or the lookup finds nothing.
    requestsSummaryView = findViewById(ViewIds.ads_summary);
  }

  public void updateAdLogging(int adsAvailable, int totalShown, int totalNotShown, int filledShownAds, int filledNotShownAds, long adDisplayTime, int adSourceId)
  {
    // Example: totalShown 8, totalNotShown 2, filledShownAds 6 gives totalRolls 10, adUnitFillRate
    // 75 and perceivedFillRate 60.
    int totalRolls = totalShown + totalNotShown;
    // Float division never throws: a zero totalShown yields NaN (0/0) or Infinity instead.
    float adUnitFillRate = 100f * filledShownAds / totalShown;
    float perceivedFillRate = 100f * filledShownAds / totalRolls;
    String lastAdSeen = "?";
    // Zero means no ad time is known, so "?" stays in the summary.
    if(adDisplayTime != 0)
    {
      Date adDisplay = new Date(adDisplayTime);
      // Wall-clock time only, in the device's default locale.
      lastAdSeen = new SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(adDisplay);
    }

    requestsSummaryView.setText(String.format(DICE_ROLL_SUMMARY, totalRolls, totalShown, totalShown, filledShownAds, adUnitFillRate, perceivedFillRate, lastAdSeen));
  }
}
