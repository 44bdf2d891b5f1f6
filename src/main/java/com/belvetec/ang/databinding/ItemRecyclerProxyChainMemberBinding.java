/*
 * Binds one row of the proxy chain member list, laid out by item_recycler_proxy_chain_member, to
 * typed fields. inflate can take the list as parent, so the row gets that container's LayoutParams
 * while staying unattached. bind finds five children by ID and takes the sixth, itemBg, from the
 * root itself. As a result itemBg and getRoot return the same LinearLayout.
 */
package com.belvetec.ang.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.belvetec.ang.R;

public final class ItemRecyclerProxyChainMemberBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView btnMemberDropdown;

  @NonNull
  public final LinearLayout infoContainer;

  /**
   * Not a separate child view: bind assigns the root here, so changes to itemBg apply to the whole
   * row.
   */
  @NonNull
  public final LinearLayout itemBg;

  @NonNull
  public final LinearLayout layoutRemove;

  @NonNull
  public final AutoCompleteTextView spMemberRemark;

  @NonNull
  public final TextView tvMemberIndex;

  private ItemRecyclerProxyChainMemberBinding(@NonNull LinearLayout rootView,
      @NonNull ImageView btnMemberDropdown, @NonNull LinearLayout infoContainer,
      @NonNull LinearLayout itemBg, @NonNull LinearLayout layoutRemove,
      @NonNull AutoCompleteTextView spMemberRemark, @NonNull TextView tvMemberIndex) {
    this.rootView = rootView;
    this.btnMemberDropdown = btnMemberDropdown;
    this.infoContainer = infoContainer;
    this.itemBg = itemBg;
    this.layoutRemove = layoutRemove;
    this.spMemberRemark = spMemberRemark;
    this.tvMemberIndex = tvMemberIndex;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemRecyclerProxyChainMemberBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * For rows, parent shapes the LayoutParams, and attachToParent true calls addView on it, so
   * parent must then be non-null.
   */
  @NonNull
  public static ItemRecyclerProxyChainMemberBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_recycler_proxy_chain_member, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemRecyclerProxyChainMemberBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    missingId: {
      // Lookups run in a fixed order with id updated first, so a failure reports the first missing
      // ID in that order.
      id = R.id.btn_member_dropdown;
      ImageView btnMemberDropdown = ViewBindings.findChildViewById(rootView, id);
      if (btnMemberDropdown == null) {
        break missingId;
      }

      id = R.id.info_container;
      LinearLayout infoContainer = ViewBindings.findChildViewById(rootView, id);
      if (infoContainer == null) {
        break missingId;
      }

      // item_bg is the root, and findChildViewById searches only views below the root, so it is
      // taken by cast instead. id is not updated here because this step can fail only with a
      // ClassCastException, never a break.
      LinearLayout itemBg = (LinearLayout) rootView;

      id = R.id.layout_remove;
      LinearLayout layoutRemove = ViewBindings.findChildViewById(rootView, id);
      if (layoutRemove == null) {
        break missingId;
      }

      id = R.id.sp_member_remark;
      AutoCompleteTextView spMemberRemark = ViewBindings.findChildViewById(rootView, id);
      if (spMemberRemark == null) {
        break missingId;
      }

      id = R.id.tv_member_index;
      TextView tvMemberIndex = ViewBindings.findChildViewById(rootView, id);
      if (tvMemberIndex == null) {
        break missingId;
      }

      // The root is passed twice, as rootView and as itemBg, so both fields point to the same
      // view.
      return new ItemRecyclerProxyChainMemberBinding((LinearLayout) rootView, btnMemberDropdown,
          infoContainer, itemBg, layoutRemove, spMemberRemark, tvMemberIndex);
    }
    // getResourceName maps the failing numeric ID to its name so the exception identifies the
    // absent view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
