/*
 * Binds the item_pack layout, a MaterialCardView root with five required children: a button row,
 * two text labels, a name label and a nested RecyclerView. inflate always routes through bind,
 * which looks up the children by ID one at a time. The binding is built only when all five are
 * found; otherwise a NullPointerException names the first missing one.
 */
package net.raltevan.stickit.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.card.MaterialCardView;

import net.raltevan.stickit.R;

public final class ItemPackBinding implements ViewBinding {
   @NonNull
   private final MaterialCardView rootView;
   @NonNull
   public final LinearLayout buttons;
   @NonNull
   public final TextView count;
   @NonNull
   public final RecyclerView grid;
   @NonNull
   public final TextView hint;
   @NonNull
   public final TextView name;

   /**
    * Private, so instances come only from bind, which has already found each child.
    */
   private ItemPackBinding(@NonNull MaterialCardView rootView, @NonNull LinearLayout buttons, @NonNull TextView count, @NonNull RecyclerView grid, @NonNull TextView hint, @NonNull TextView name) {
      this.rootView = rootView;
      this.buttons = buttons;
      this.count = count;
      this.grid = grid;
      this.hint = hint;
      this.name = name;
   }

   @Override
   @NonNull
   public MaterialCardView getRoot() {
      return this.rootView;
   }

   @NonNull
   public static ItemPackBinding inflate(@NonNull LayoutInflater inflater) {
      return inflate(inflater, null, false);
   }

   @NonNull
   public static ItemPackBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
      // attachToRoot is false so the card, not the parent, is returned and bound. When
      // attachToParent is true the card is then added by hand, and parent must be non-null.
      View root = inflater.inflate(R.layout.item_pack, parent, false);
      if (attachToParent) {
         parent.addView(root);
      }

      return bind(root);
   }

   @NonNull
   public static ItemPackBinding bind(@NonNull View rootView) {
      // id is updated before each lookup, so on failure it names exactly the child that was
      // absent. If, for example, grid is missing, the search stops with id equal to R.id.grid, and
      // name is never looked up.
      int id = R.id.buttons;
      LinearLayout buttons = ViewBindings.findChildViewById(rootView, id);
      if (buttons != null) {
         id = R.id.count;
         TextView count = ViewBindings.findChildViewById(rootView, id);
         if (count != null) {
            id = R.id.grid;
            RecyclerView grid = ViewBindings.findChildViewById(rootView, id);
            if (grid != null) {
               id = R.id.hint;
               TextView hint = ViewBindings.findChildViewById(rootView, id);
               if (hint != null) {
                  id = R.id.name;
                  TextView name = ViewBindings.findChildViewById(rootView, id);
                  if (name != null) {
                     // Reached only when all five lookups succeeded. The root is cast without a
                     // check, so a non-card root throws ClassCastException here.
                     return new ItemPackBinding((MaterialCardView)rootView, buttons, count, grid, hint, name);
                  }
               }
            }
         }
      }

      // Reached only when a lookup returned null; the last ID tried is resolved to its resource
      // name for the exception message.
      String missingId = rootView.getResources().getResourceName(id);
      throw new NullPointerException("Missing required view with ID: ".concat(missingId));
   }
}
