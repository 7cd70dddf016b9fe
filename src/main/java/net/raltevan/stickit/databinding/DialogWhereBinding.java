/*
 * Wraps the dialog_where layout, whose LinearLayout root is the only view exposed; no child views
 * are bound. inflate passes the view to bind, which rejects null and casts it to LinearLayout.
 */
package net.raltevan.stickit.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import net.raltevan.stickit.R;

public final class DialogWhereBinding implements ViewBinding {
   @NonNull
   private final LinearLayout rootView;

   private DialogWhereBinding(@NonNull LinearLayout rootView) {
      this.rootView = rootView;
   }

   @Override
   @NonNull
   public LinearLayout getRoot() {
      return this.rootView;
   }

   @NonNull
   public static DialogWhereBinding inflate(@NonNull LayoutInflater inflater) {
      return inflate(inflater, null, false);
   }

   @NonNull
   public static DialogWhereBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
      // Inflated unattached so inflate returns the layout root itself. When attachToParent is true
      // it is added manually, and a null parent then throws.
      View root = inflater.inflate(R.layout.dialog_where, parent, false);
      if (attachToParent) {
         parent.addView(root);
      }

      return bind(root);
   }

   @NonNull
   public static DialogWhereBinding bind(@NonNull View rootView) {
      // An explicit null guard, since the @NonNull annotation on the parameter is not checked at
      // runtime.
      if (rootView == null) {
         throw new NullPointerException("rootView");
      } else {
         // This cast assumes the layout root is a LinearLayout; any other root throws
         // ClassCastException.
         return new DialogWhereBinding((LinearLayout)rootView);
      }
   }
}
