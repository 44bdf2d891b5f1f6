/*
 * Exposes the eleven views of the activity_routing_edit layout as final fields under a ScrollView
 * root: two image buttons, a switch, seven EditText fields and an auto-complete field. The inflate
 * overloads build the view tree and pass it on. bind looks up every child by ID and creates the
 * binding only if each lookup succeeds. The fields are final, so once built a binding always
 * points at the same view objects.
 */
package com.belvetec.ang.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.belvetec.ang.R;

public final class ActivityRoutingEditBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final ImageButton btnOutboundTagDropdown;

  @NonNull
  public final ImageButton btnProcessPicker;

  @NonNull
  public final SwitchCompat chkLocked;

  @NonNull
  public final EditText etDomain;

  @NonNull
  public final EditText etIp;

  @NonNull
  public final EditText etNetwork;

  @NonNull
  public final EditText etPort;

  @NonNull
  public final EditText etProcess;

  @NonNull
  public final EditText etProtocol;

  @NonNull
  public final EditText etRemarks;

  /**
   * Typed as AutoCompleteTextView, a subclass of EditText, so its content is handled as text
   * rather than as a selected position.
   */
  @NonNull
  public final AutoCompleteTextView spOutboundTag;

  private ActivityRoutingEditBinding(@NonNull ScrollView rootView,
      @NonNull ImageButton btnOutboundTagDropdown, @NonNull ImageButton btnProcessPicker,
      @NonNull SwitchCompat chkLocked, @NonNull EditText etDomain, @NonNull EditText etIp,
      @NonNull EditText etNetwork, @NonNull EditText etPort, @NonNull EditText etProcess,
      @NonNull EditText etProtocol, @NonNull EditText etRemarks,
      @NonNull AutoCompleteTextView spOutboundTag) {
    this.rootView = rootView;
    this.btnOutboundTagDropdown = btnOutboundTagDropdown;
    this.btnProcessPicker = btnProcessPicker;
    this.chkLocked = chkLocked;
    this.etDomain = etDomain;
    this.etIp = etIp;
    this.etNetwork = etNetwork;
    this.etPort = etPort;
    this.etProcess = etProcess;
    this.etProtocol = etProtocol;
    this.etRemarks = etRemarks;
    this.spOutboundTag = spOutboundTag;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityRoutingEditBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with no parent and no attach, so the root gets no LayoutParams from a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityRoutingEditBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is used only to shape LayoutParams; attachment happens separately below. A true
    // attachToParent with a null parent throws on the addView call.
    View root = inflater.inflate(R.layout.activity_routing_edit, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityRoutingEditBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    missingId: {
      // Each lookup first records its ID in id, so the failure path reports exactly the view that
      // was not found. Checks run top to bottom, so with several views absent only the first is
      // named.
      id = R.id.btn_outbound_tag_dropdown;
      ImageButton btnOutboundTagDropdown = ViewBindings.findChildViewById(rootView, id);
      if (btnOutboundTagDropdown == null) {
        break missingId;
      }

      id = R.id.btn_process_picker;
      ImageButton btnProcessPicker = ViewBindings.findChildViewById(rootView, id);
      if (btnProcessPicker == null) {
        break missingId;
      }

      id = R.id.chk_locked;
      // findChildViewById returns a generic type, so the cast to SwitchCompat happens at this
      // assignment. A layout that declares some other view class under chk_locked throws
      // ClassCastException here instead of breaking out.
      SwitchCompat chkLocked = ViewBindings.findChildViewById(rootView, id);
      if (chkLocked == null) {
        break missingId;
      }

      id = R.id.et_domain;
      EditText etDomain = ViewBindings.findChildViewById(rootView, id);
      if (etDomain == null) {
        break missingId;
      }

      id = R.id.et_ip;
      EditText etIp = ViewBindings.findChildViewById(rootView, id);
      if (etIp == null) {
        break missingId;
      }

      id = R.id.et_network;
      EditText etNetwork = ViewBindings.findChildViewById(rootView, id);
      if (etNetwork == null) {
        break missingId;
      }

      id = R.id.et_port;
      EditText etPort = ViewBindings.findChildViewById(rootView, id);
      if (etPort == null) {
        break missingId;
      }

      id = R.id.et_process;
      EditText etProcess = ViewBindings.findChildViewById(rootView, id);
      if (etProcess == null) {
        break missingId;
      }

      id = R.id.et_protocol;
      EditText etProtocol = ViewBindings.findChildViewById(rootView, id);
      if (etProtocol == null) {
        break missingId;
      }

      id = R.id.et_remarks;
      EditText etRemarks = ViewBindings.findChildViewById(rootView, id);
      if (etRemarks == null) {
        break missingId;
      }

      id = R.id.sp_outbound_tag;
      AutoCompleteTextView spOutboundTag = ViewBindings.findChildViewById(rootView, id);
      if (spOutboundTag == null) {
        break missingId;
      }

      // Arguments must follow the constructor's parameter order. Several share the EditText type,
      // so a swap would still compile and silently bind the wrong fields.
      return new ActivityRoutingEditBinding((ScrollView) rootView, btnOutboundTagDropdown,
          btnProcessPicker, chkLocked, etDomain, etIp, etNetwork, etPort, etProcess, etProtocol,
          etRemarks, spOutboundTag);
    }
    // Reached only through a break. id then holds the missing view's ID, which getResourceName
    // converts to a readable name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
