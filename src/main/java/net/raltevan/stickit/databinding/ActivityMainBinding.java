/*
 * Binds the activity_main layout's five child views to typed fields, with a CoordinatorLayout
 * root. Both inflate overloads end in bind, which finds each view by ID in a fixed order and
 * builds the binding only when all five exist. If any is absent, the lookup stops and a
 * NullPointerException names that view's resource.
 */
package net.raltevan.stickit.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;

import net.raltevan.stickit.R;

public final class ActivityMainBinding implements ViewBinding {
   @NonNull
   private final CoordinatorLayout rootView;
   @NonNull
   public final TextView empty;
   @NonNull
   public final ExtendedFloatingActionButton fab;
   @NonNull
   public final MaterialButton fromFiles;
   @NonNull
   public final RecyclerView list;
   @NonNull
   public final MaterialToolbar toolbar;

   /**
    * Private, so the only way to get an instance is bind, after every view has been checked.
    */
   private ActivityMainBinding(@NonNull CoordinatorLayout rootView, @NonNull TextView empty, @NonNull ExtendedFloatingActionButton fab, @NonNull MaterialButton fromFiles, @NonNull RecyclerView list, @NonNull MaterialToolbar toolbar) {
      this.rootView = rootView;
      this.empty = empty;
      this.fab = fab;
      this.fromFiles = fromFiles;
      this.list = list;
      this.toolbar = toolbar;
   }

   @Override
   @NonNull
   public CoordinatorLayout getRoot() {
      return this.rootView;
   }

   @NonNull
   public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
      return inflate(inflater, null, false);
   }

   @NonNull
   public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
      // attachToRoot stays false so inflate returns the layout root rather than the parent, which
      // bind requires. Attaching is then done by hand, and it needs a non-null parent.
      View root = inflater.inflate(R.layout.activity_main, parent, false);
      if (attachToParent) {
         parent.addView(root);
      }

      return bind(root);
   }

   @NonNull
   public static ActivityMainBinding bind(@NonNull View rootView) {
      // id always holds the ID currently being looked up. When a lookup fails, the message below
      // names the view that was missing.
      int id = R.id.empty;
      TextView empty = ViewBindings.findChildViewById(rootView, id);
      if (empty != null) {
         id = R.id.fab;
         ExtendedFloatingActionButton fab = ViewBindings.findChildViewById(rootView, id);
         if (fab != null) {
            id = R.id.fromFiles;
            MaterialButton fromFiles = ViewBindings.findChildViewById(rootView, id);
            if (fromFiles != null) {
               id = R.id.list;
               RecyclerView list = ViewBindings.findChildViewById(rootView, id);
               if (list != null) {
                  id = R.id.toolbar;
                  MaterialToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
                  if (toolbar != null) {
                     // Unchecked cast: the layout root must be a CoordinatorLayout, or this throws
                     // ClassCastException.
                     return new ActivityMainBinding((CoordinatorLayout)rootView, empty, fab, fromFiles, list, toolbar);
                  }
               }
            }
         }
      }

      // Reached only when one of the five lookups returned null. The resource name is resolved
      // from the last ID tried.
      String missingId = rootView.getResources().getResourceName(id);
      throw new NullPointerException("Missing required view with ID: ".concat(missingId));
   }
}
