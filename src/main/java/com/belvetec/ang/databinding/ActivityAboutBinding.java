/*
 * Gives typed access to the views of the activity_about layout so callers never look them up by
 * hand. A caller either calls an inflate method, which builds the view tree and hands it to bind,
 * or passes an already inflated tree straight to bind. bind finds seven child views by ID in a
 * fixed order. It builds the instance only when all seven are found, and otherwise throws with the
 * resource name of the first one missing.
 */
package com.belvetec.ang.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.belvetec.ang.R;

public final class ActivityAboutBinding implements ViewBinding {
  /**
   * Top-level view of the layout, which bind casts to ScrollView; getRoot returns this same
   * object.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final LinearLayout layoutFeedback;

  @NonNull
  public final LinearLayout layoutOssLicenses;

  @NonNull
  public final LinearLayout layoutPrivacyPolicy;

  @NonNull
  public final LinearLayout layoutSoureCcode;

  @NonNull
  public final LinearLayout layoutTgChannel;

  @NonNull
  public final TextView tvAppId;

  @NonNull
  public final TextView tvVersion;

  private ActivityAboutBinding(@NonNull ScrollView rootView,
      @NonNull LinearLayout layoutFeedback, @NonNull LinearLayout layoutOssLicenses,
      @NonNull LinearLayout layoutPrivacyPolicy, @NonNull LinearLayout layoutSoureCcode,
      @NonNull LinearLayout layoutTgChannel, @NonNull TextView tvAppId,
      @NonNull TextView tvVersion) {
    this.rootView = rootView;
    this.layoutFeedback = layoutFeedback;
    this.layoutOssLicenses = layoutOssLicenses;
    this.layoutPrivacyPolicy = layoutPrivacyPolicy;
    this.layoutSoureCcode = layoutSoureCcode;
    this.layoutTgChannel = layoutTgChannel;
    this.tvAppId = tvAppId;
    this.tvVersion = tvVersion;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityAboutBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent, the root's layout_ attributes get no container LayoutParams, and the
    // view stays unattached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityAboutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with false lets the inflater build LayoutParams suited to parent while
    // leaving attachment to the next step. When attachToParent is true, parent must not be null,
    // because addView is then called on it.
    View root = inflater.inflate(R.layout.activity_about, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityAboutBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    missingId: {
      // id is assigned before each lookup so that after a break it still holds the ID that failed.
      // If both layout_feedback and tv_version were absent, the message would name
      // layout_feedback, the earlier one in this order.
      id = R.id.layout_feedback;
      LinearLayout layoutFeedback = ViewBindings.findChildViewById(rootView, id);
      if (layoutFeedback == null) {
        break missingId;
      }

      id = R.id.layout_oss_licenses;
      LinearLayout layoutOssLicenses = ViewBindings.findChildViewById(rootView, id);
      if (layoutOssLicenses == null) {
        break missingId;
      }

      id = R.id.layout_privacy_policy;
      LinearLayout layoutPrivacyPolicy = ViewBindings.findChildViewById(rootView, id);
      if (layoutPrivacyPolicy == null) {
        break missingId;
      }

      id = R.id.layout_soure_ccode;
      LinearLayout layoutSoureCcode = ViewBindings.findChildViewById(rootView, id);
      if (layoutSoureCcode == null) {
        break missingId;
      }

      id = R.id.layout_tg_channel;
      LinearLayout layoutTgChannel = ViewBindings.findChildViewById(rootView, id);
      if (layoutTgChannel == null) {
        break missingId;
      }

      id = R.id.tv_app_id;
      TextView tvAppId = ViewBindings.findChildViewById(rootView, id);
      if (tvAppId == null) {
        break missingId;
      }

      id = R.id.tv_version;
      TextView tvVersion = ViewBindings.findChildViewById(rootView, id);
      if (tvVersion == null) {
        break missingId;
      }

      // The cast requires the layout root to be a ScrollView; any other root type throws
      // ClassCastException here.
      return new ActivityAboutBinding((ScrollView) rootView, layoutFeedback, layoutOssLicenses,
          layoutPrivacyPolicy, layoutSoureCcode, layoutTgChannel, tvAppId, tvVersion);
    }
    // getResourceName turns the numeric ID into its package:type/name form for the exception
    // message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
