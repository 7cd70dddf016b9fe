/*
 * Wraps the chip_choice layout, whose root is a single Chip, so the binding exposes only that chip
 * through getRoot. Both inflate overloads pass the new view to bind, which rejects null and casts
 * it.
 */
package net.raltevan.stickit.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.google.android.material.chip.Chip;

import net.raltevan.stickit.R;

public final class ChipChoiceBinding implements ViewBinding {
   @NonNull
   private final Chip rootView;

   private ChipChoiceBinding(@NonNull Chip rootView) {
      this.rootView = rootView;
   }

   @Override
   @NonNull
   public Chip getRoot() {
      return this.rootView;
   }

   @NonNull
   public static ChipChoiceBinding inflate(@NonNull LayoutInflater inflater) {
      return inflate(inflater, null, false);
   }

   @NonNull
   public static ChipChoiceBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
      // Inflated unattached so the returned view is the chip itself. Attaching happens afterwards
      // only when asked, and it then needs a non-null parent.
      View root = inflater.inflate(R.layout.chip_choice, parent, false);
      if (attachToParent) {
         parent.addView(root);
      }

      return bind(root);
   }

   @NonNull
   public static ChipChoiceBinding bind(@NonNull View rootView) {
      // Null is rejected here explicitly, because @NonNull is not enforced at runtime.
      if (rootView == null) {
         throw new NullPointerException("rootView");
      } else {
         // A root of any type other than Chip fails this cast with ClassCastException.
         return new ChipChoiceBinding((Chip)rootView);
      }
   }
}
