/*
 * Binds the dialog_sticker layout, a FrameLayout root holding one required ImageView named big.
 * Callers can inflate through either overload or call bind on an existing root. bind fails with a
 * NullPointerException that names the ID if the image view is missing.
 */
package net.raltevan.stickit.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import net.raltevan.stickit.R;

public final class DialogStickerBinding implements ViewBinding {
   @NonNull
   private final FrameLayout rootView;
   @NonNull
   public final ImageView big;

   private DialogStickerBinding(@NonNull FrameLayout rootView, @NonNull ImageView big) {
      this.rootView = rootView;
      this.big = big;
   }

   @Override
   @NonNull
   public FrameLayout getRoot() {
      return this.rootView;
   }

   @NonNull
   public static DialogStickerBinding inflate(@NonNull LayoutInflater inflater) {
      return inflate(inflater, null, false);
   }

   @NonNull
   public static DialogStickerBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
      // attachToRoot stays false so the FrameLayout root, not the parent, reaches bind. The manual
      // addView that follows requires a non-null parent.
      View root = inflater.inflate(R.layout.dialog_sticker, parent, false);
      if (attachToParent) {
         parent.addView(root);
      }

      return bind(root);
   }

   @NonNull
   public static DialogStickerBinding bind(@NonNull View rootView) {
      // The ID is kept in a variable so the error path can resolve its resource name for the
      // message.
      int id = R.id.big;
      ImageView big = ViewBindings.findChildViewById(rootView, id);
      // A null result means the layout has no view with this ID, and the binding cannot be built.
      if (big == null) {
         String missingId = rootView.getResources().getResourceName(id);
         throw new NullPointerException("Missing required view with ID: ".concat(missingId));
      } else {
         // Unchecked cast: a root that is not a FrameLayout throws ClassCastException.
         return new DialogStickerBinding((FrameLayout)rootView, big);
      }
   }
}
