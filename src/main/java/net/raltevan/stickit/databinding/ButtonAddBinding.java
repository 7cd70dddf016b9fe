/*
 * Wraps the button_add layout, whose root is itself a MaterialButton. The binding therefore has no
 * child fields, and getRoot hands back the button. inflate feeds bind, which only rejects null and
 * casts the root.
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

public final class ButtonAddBinding implements ViewBinding {
   @NonNull
   private final MaterialButton rootView;

   private ButtonAddBinding(@NonNull MaterialButton rootView) {
      this.rootView = rootView;
   }

   @Override
   @NonNull
   public MaterialButton getRoot() {
      return this.rootView;
   }

   @NonNull
   public static ButtonAddBinding inflate(@NonNull LayoutInflater inflater) {
      return inflate(inflater, null, false);
   }

   @NonNull
   public static ButtonAddBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
      View root = inflater.inflate(R.layout.button_add, parent, false);
      if (attachToParent) {
         parent.addView(root);
      }

      return bind(root);
   }

   @NonNull
   public static ButtonAddBinding bind(@NonNull View rootView) {
      // The @NonNull annotation is not enforced at runtime, so a null root is rejected here
      // explicitly.
      if (rootView == null) {
         throw new NullPointerException("rootView");
      } else {
         // If the layout root is not a MaterialButton, this cast throws ClassCastException.
         return new ButtonAddBinding((MaterialButton)rootView);
      }
   }
}
