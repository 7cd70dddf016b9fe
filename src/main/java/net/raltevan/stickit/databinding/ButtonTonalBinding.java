/*
 * Wraps the button_tonal layout, whose single root view is a MaterialButton, so there are no child
 * views to look up. inflate always routes through bind, which only checks for null and casts the
 * root.
 */
package net.raltevan.stickit.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.google.android.material.button.MaterialButton;

import net.raltevan.stickit.R;

public final class ButtonTonalBinding implements ViewBinding {
   @NonNull
   private final MaterialButton rootView;

   private ButtonTonalBinding(@NonNull MaterialButton rootView) {
      this.rootView = rootView;
   }

   @Override
   @NonNull
   public MaterialButton getRoot() {
      return this.rootView;
   }

   @NonNull
   public static ButtonTonalBinding inflate(@NonNull LayoutInflater inflater) {
      return inflate(inflater, null, false);
   }

   @NonNull
   public static ButtonTonalBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
      View root = inflater.inflate(R.layout.button_tonal, parent, false);
      if (attachToParent) {
         parent.addView(root);
      }

      return bind(root);
   }

   @NonNull
   public static ButtonTonalBinding bind(@NonNull View rootView) {
      // An explicit null check, because the annotation on the parameter does not stop a null from
      // being passed at runtime.
      if (rootView == null) {
         throw new NullPointerException("rootView");
      } else {
         // The cast assumes the layout's root is a MaterialButton; any other view type throws
         // ClassCastException.
         return new ButtonTonalBinding((MaterialButton)rootView);
      }
   }
}
