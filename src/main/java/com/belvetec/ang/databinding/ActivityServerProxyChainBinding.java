/*
 * Binds the activity_server_proxy_chain layout: a RelativeLayout root holding a remarks field, a
 * floating action button, a NestedScrollView and a RecyclerView for chain members. inflate builds
 * the tree and passes it to bind. bind finds the four children by ID, and any missing one stops
 * construction with its resource name in the exception.
 */
package com.belvetec.ang.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.belvetec.ang.R;

public final class ActivityServerProxyChainBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final EditText etRemarks;

  @NonNull
  public final FloatingActionButton fabAddProxyChainMember;

  /**
   * Found by ID among all descendants of the root, so bind works whether or not the list sits
   * inside this scroll view.
   */
  @NonNull
  public final NestedScrollView mainContent;

  @NonNull
  public final RecyclerView recyclerProxyChainMembers;

  private ActivityServerProxyChainBinding(@NonNull RelativeLayout rootView,
      @NonNull EditText etRemarks, @NonNull FloatingActionButton fabAddProxyChainMember,
      @NonNull NestedScrollView mainContent, @NonNull RecyclerView recyclerProxyChainMembers) {
    this.rootView = rootView;
    this.etRemarks = etRemarks;
    this.fabAddProxyChainMember = fabAddProxyChainMember;
    this.mainContent = mainContent;
    this.recyclerProxyChainMembers = recyclerProxyChainMembers;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityServerProxyChainBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityServerProxyChainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_server_proxy_chain, parent, false);
    // parent must be non-null whenever attachToParent is true, since addView is called on it
    // directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityServerProxyChainBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    missingId: {
      // The lookup order sets which ID is reported when more than one is missing; et_remarks is
      // checked first.
      id = R.id.et_remarks;
      EditText etRemarks = ViewBindings.findChildViewById(rootView, id);
      if (etRemarks == null) {
        break missingId;
      }

      id = R.id.fab_add_proxy_chain_member;
      FloatingActionButton fabAddProxyChainMember = ViewBindings.findChildViewById(rootView, id);
      if (fabAddProxyChainMember == null) {
        break missingId;
      }

      id = R.id.main_content;
      NestedScrollView mainContent = ViewBindings.findChildViewById(rootView, id);
      if (mainContent == null) {
        break missingId;
      }

      id = R.id.recycler_proxy_chain_members;
      RecyclerView recyclerProxyChainMembers = ViewBindings.findChildViewById(rootView, id);
      if (recyclerProxyChainMembers == null) {
        break missingId;
      }

      // The root must be a RelativeLayout; any other root type throws ClassCastException on this
      // cast.
      return new ActivityServerProxyChainBinding((RelativeLayout) rootView, etRemarks,
          fabAddProxyChainMember, mainContent, recyclerProxyChainMembers);
    }
    // id still holds the value set just before the failed lookup, which gives the exception its
    // resource name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
