/*
 * Lists the user's fans, taken from the main activity's sorted users, as rows with a circular
 * profile picture and three actions. Tapping the row or the follow button calls openInstagramPage,
 * and the remove button asks for confirmation and then calls openInstagramPage too, with every
 * seventh remove press first offered to showAd. Each button finds its row through the position
 * stored in its tag, which getView rewrites on every bind because the listeners are attached only
 * when a row is inflated.
 */
package com.pelrelor.android.tabs.fans;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelrelor.android.R;
import com.pelrelor.android.act.MainActivity;
import com.pelrelor.android.ipaclient.object.User;
import com.pelrelor.android.tabs.BaseFollowersAdapter;
import com.pelrelor.android.view.CircleTransform;
import com.squareup.picasso.Picasso;

import java.util.List;

public class FansTabsAdapter extends BaseFollowersAdapter {

   /**
    * Static, so presses are counted across all instances of this adapter for the life of the
    * process, not per list.
    */
   private static int removePressedCount = 0;

   @Override
   public int wow() {
      return 0;
   }

   public FansTabsAdapter(MainActivity activity) {
      super(activity, R.layout.row_fan);
      mainActivity = activity;
   }

   @Override
   public List<User> getUsers() {
      try {
         // Any exception from this lookup is swallowed and returned as null instead of reaching
         // the list.
         return mainActivity.getSortedUsers().getFans();
      } catch (Exception e) {
         return null;
      }
   }

   @Override
   public View getView(int position, View convertView, ViewGroup parent) {
      RowViewHolder holder;
      if (convertView == null) {
         convertView = ((LayoutInflater) mainActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.row_fan, parent, false);
         holder = new RowViewHolder();
         holder.rootView = convertView.findViewById(R.id.non_follower_root_row);
         holder.username = convertView.findViewById(R.id.username);
         holder.fullname = convertView.findViewById(R.id.fullname);
         holder.userPicture = convertView.findViewById(R.id.user_picture);

         holder.followButton = convertView.findViewById(R.id.follow);
         holder.removeFollower = convertView.findViewById(R.id.removeFollower);

         holder.rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               openInstagramPage(v);
            }
         });

         holder.removeFollower.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
               // Incremented before the check, so the 7th, 14th and 21st presses reach showAd;
               // when showAd returns false, the confirmation dialog still opens for that press.
               removePressedCount++;
               // every seventh press shows an ad instead, if one is available
               if (removePressedCount % 7 == 0 && showAd())
                  return;

               final User user = getSelectedRow(v);
               // Confirming does not remove the follower here; it passes the pressed view to
               // openInstagramPage.
               showConfirmRemoveDialog(user.getUsername(), new ConfirmRemoveListener() {
                  @Override
                  public void onConfirm() {
                     openInstagramPage(v);
                  }
               });
            }
         });

         holder.followButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               openInstagramPage(v);
            }
         });


         convertView.setTag(holder);
      } else {
         holder = (RowViewHolder) convertView.getTag();
      }

      User user = getRowByPosition(position);
      if (user != null) {
         fillBaseFields(position, holder, user);

         // The CircleTransform crops the profile picture to a circle before it is shown.
         Picasso.with(mainActivity)
            .load(user.getProfile_pic_url())
            .noFade()
            .transform(new CircleTransform())
            .into(holder.userPicture);
      }

      // All three tags are rewritten on each bind so the listeners, created once per inflated row,
      // act on the row's current position.
      holder.removeFollower.setTag(position);
      holder.rootView.setTag(position);
      holder.followButton.setTag(position);
      return convertView;
   }

}
