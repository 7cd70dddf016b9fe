/*
 * Binds the views of the activity_create layout to typed fields, so callers reach them without
 * repeated lookups. Both inflate overloads funnel into bind, and callers that already hold an
 * inflated root can call bind directly. bind looks up fourteen child views by ID in a fixed order
 * and builds the binding only when every one is present. The first missing view stops the search,
 * and its resource name goes into a NullPointerException. The root must be a LinearLayout, because
 * bind casts it without a check.
 */
package net.raltevan.stickit.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.button.MaterialButtonToggleGroup;
import com.google.android.material.chip.ChipGroup;
import com.google.android.material.progressindicator.CircularProgressIndicator;
import com.google.android.material.slider.RangeSlider;

import net.raltevan.stickit.R;

public final class ActivityCreateBinding implements ViewBinding {
   /**
    * Kept private; callers get the root through getRoot, which returns it already narrowed to
    * LinearLayout.
    */
   @NonNull
   private final LinearLayout rootView;
   @NonNull
   public final ChipGroup decoChips;
   @NonNull
   public final LinearLayout effectsBox;
   @NonNull
   public final MaterialButton fitFill;
   @NonNull
   public final MaterialButtonToggleGroup fitGroup;
   @NonNull
   public final MaterialButton fitWhole;
   @NonNull
   public final ChipGroup motionChips;
   @NonNull
   public final ImageView preview;
   @NonNull
   public final CircularProgressIndicator progress;
   @NonNull
   public final MaterialButton save;
   @NonNull
   public final TextView status;
   @NonNull
   public final MaterialToolbar toolbar;
   @NonNull
   public final RangeSlider trim;
   @NonNull
   public final LinearLayout trimBox;
   @NonNull
   public final TextView trimLabel;

   /**
    * Private, so instances come only from bind, which has already confirmed that every view
    * argument is non-null.
    */
   private ActivityCreateBinding(@NonNull LinearLayout rootView, @NonNull ChipGroup decoChips, @NonNull LinearLayout effectsBox, @NonNull MaterialButton fitFill, @NonNull MaterialButtonToggleGroup fitGroup, @NonNull MaterialButton fitWhole, @NonNull ChipGroup motionChips, @NonNull ImageView preview, @NonNull CircularProgressIndicator progress, @NonNull MaterialButton save, @NonNull TextView status, @NonNull MaterialToolbar toolbar, @NonNull RangeSlider trim, @NonNull LinearLayout trimBox, @NonNull TextView trimLabel) {
      this.rootView = rootView;
      this.decoChips = decoChips;
      this.effectsBox = effectsBox;
      this.fitFill = fitFill;
      this.fitGroup = fitGroup;
      this.fitWhole = fitWhole;
      this.motionChips = motionChips;
      this.preview = preview;
      this.progress = progress;
      this.save = save;
      this.status = status;
      this.toolbar = toolbar;
      this.trim = trim;
      this.trimBox = trimBox;
      this.trimLabel = trimLabel;
   }

   @Override
   @NonNull
   public LinearLayout getRoot() {
      return this.rootView;
   }

   @NonNull
   public static ActivityCreateBinding inflate(@NonNull LayoutInflater inflater) {
      // Passes no parent and no attaching, so the root is never added to any ViewGroup here and
      // the caller decides where it goes.
      return inflate(inflater, null, false);
   }

   @NonNull
   public static ActivityCreateBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
      // Inflates with attachToRoot false even when attaching is requested. With true, inflate
      // would return the parent, not the layout root, and bind would search the wrong view; the
      // root is added by hand below instead.
      View root = inflater.inflate(R.layout.activity_create, parent, false);
      // When attachToParent is true, parent must be non-null, otherwise addView is called on null
      // and throws NullPointerException.
      if (attachToParent) {
         parent.addView(root);
      }

      return bind(root);
   }

   @NonNull
   public static ActivityCreateBinding bind(@NonNull View rootView) {
      // id is reassigned before each lookup so that, after a failure, it still holds the ID of the
      // view that was not found. For example, if preview is absent, the chain stops there with id
      // equal to R.id.preview, and the error names that view.
      int id = R.id.decoChips;
      ChipGroup decoChips = ViewBindings.findChildViewById(rootView, id);
      LinearLayout effectsBox;
      MaterialButton fitFill;
      MaterialButtonToggleGroup fitGroup;
      MaterialButton fitWhole;
      ChipGroup motionChips;
      ImageView preview;
      CircularProgressIndicator progress;
      MaterialButton save;
      TextView status;
      MaterialToolbar toolbar;
      RangeSlider trim;
      LinearLayout trimBox;
      TextView trimLabel;
      // Each nested check goes on only if the previous view was found; any null falls out of the
      // chain to the throw after it.
      if (decoChips != null) {
         id = R.id.effectsBox;
         effectsBox = ViewBindings.findChildViewById(rootView, id);
         if (effectsBox != null) {
            id = R.id.fitFill;
            fitFill = ViewBindings.findChildViewById(rootView, id);
            if (fitFill != null) {
               id = R.id.fitGroup;
               fitGroup = ViewBindings.findChildViewById(rootView, id);
               if (fitGroup != null) {
                  id = R.id.fitWhole;
                  fitWhole = ViewBindings.findChildViewById(rootView, id);
                  if (fitWhole != null) {
                     id = R.id.motionChips;
                     motionChips = ViewBindings.findChildViewById(rootView, id);
                     if (motionChips != null) {
                        id = R.id.preview;
                        preview = ViewBindings.findChildViewById(rootView, id);
                        if (preview != null) {
                           id = R.id.progress;
                           progress = ViewBindings.findChildViewById(rootView, id);
                           if (progress != null) {
                              id = R.id.save;
                              save = ViewBindings.findChildViewById(rootView, id);
                              if (save != null) {
                                 id = R.id.status;
                                 status = ViewBindings.findChildViewById(rootView, id);
                                 if (status != null) {
                                    id = R.id.toolbar;
                                    toolbar = ViewBindings.findChildViewById(rootView, id);
                                    if (toolbar != null) {
                                       id = R.id.trim;
                                       trim = ViewBindings.findChildViewById(rootView, id);
                                       if (trim != null) {
                                          id = R.id.trimBox;
                                          trimBox = ViewBindings.findChildViewById(rootView, id);
                                          if (trimBox != null) {
                                             id = R.id.trimLabel;
                                             trimLabel = ViewBindings.findChildViewById(rootView, id);
                                             if (trimLabel != null) {
                                                // The root is cast without a check, so a root that
                                                // is not a LinearLayout raises ClassCastException
                                                // here instead of the missing-view error.
                                                return new ActivityCreateBinding((LinearLayout)rootView, decoChips, effectsBox, fitFill, fitGroup, fitWhole, motionChips, preview, progress, save, status, toolbar, trim, trimBox, trimLabel);
                                             }
                                          }
                                       }
                                    }
                                 }
                              }
                           }
                        }
                     }
                  }
               }
            }
         }
      }

      // Reached only when a lookup returned null; getResourceName turns the numeric ID into its
      // readable package:type/entry form for the message.
      String missingId = rootView.getResources().getResourceName(id);
      throw new NullPointerException("Missing required view with ID: ".concat(missingId));
   }
}
