/*
 * Abstract list adapter binding one row per user from getUsers(): '@'-prefixed username, full
 * name, circular profile picture and a favorite toggle. Rows are inflated once and reused through
 * a RowViewHolder; every bind stores the row position as a tag on the clickable views so the
 * shared click handlers find their user via getSelectedRow. search() records the first matching
 * index in foundAt, and later binds highlight the query inside that row's texts. Subclasses supply
 * the user list.
 */
package com.pelrelor.android.tabs;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.TextAppearanceSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.appodeal.ads.Appodeal;
import com.pelrelor.android.R;
import com.pelrelor.android.ipaclient.object.User;
import com.pelrelor.android.view.CircleTransform;
import com.squareup.picasso.Picasso;
import com.yandex.metrica.YandexMetrica;

import java.util.List;

abstract public class BaseFollowersAdapter extends BaseTabsAdapter {

	/**
	 * Index of the first match from the last search(), or null; only the row at this index gets
	 * highlighted.
	 */
	private Integer foundAt;
	
	public BaseFollowersAdapter(Context context, int _layoutResourceId) {
		super(context, _layoutResourceId);
		System.out.println(wow());

	}
	
	/**
	 * Shows an Appodeal ad of type 3 only when one is already loaded, and reports whether it was
	 * shown.
	 */
	public boolean showAd() {
        if (Appodeal.isLoaded(3)) {
            Appodeal.show(activity, 3);
			return true;
        }
        return false;
	}

    /**
     * Returns null for a null list or an out-of-range position, since the exception is swallowed.
     */
    public User getRowByPosition(int position) {
        try {
            List<User> users = getUsers();
            return  users.get(position);
        } catch (Exception e) {
            return null;
        }
    }


	@Override
	public int getCount() {
		if (getUsers() == null)
			return 0;
		else
			return getUsers().size();
	}


    @Override
    public User getSelectedRow(View v) {
        try {
            int position = (Integer) v.getTag();
            List<User> users = getUsers();
            return users.get(position);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		RowViewHolder holder = null;

		// Listeners are attached only when a view is inflated; recycled views keep them, so the
		// position tags below are refreshed on every bind.
		if (view == null) {
			LayoutInflater inflater = (LayoutInflater) activity
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = inflater.inflate(R.layout.row_unfollower, parent, false);
			holder = new RowViewHolder();
			holder.rootView = view.findViewById(R.id.non_follower_root_row);
			holder.username = view.findViewById(R.id.username);
			holder.fullname = view.findViewById(R.id.fullname);
			holder.userPicture = view.findViewById(R.id.user_picture);
			holder.unfollow = view.findViewById(R.id.unfollow);

			holder.favorite = view.findViewById(R.id.favorite);
			holder.rootView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openInstagramPage(v);
                }
            });
			holder.unfollow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openInstagramPage(v);
                }
            });

			holder.favorite.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    User selectedUser = getSelectedRow(v);
                    if (selectedUser != null) {

                        // Toggles by the user's pk; the snackbar appears only on add, and
                        // notifyDataSetChanged rebinds the rows so the favorite icon follows the
                        // new state.
                        if (activity.getFavoriteManager().isFavorite(selectedUser.getPk())) {
                            YandexMetrica.reportEvent("favoriteRemove");
                            activity.getFavoriteManager().removeUser(selectedUser.getPk());
                        } else {
                            YandexMetrica.reportEvent("favoriteAdd");
                            activity.getFavoriteManager().addUser(selectedUser.getPk());
                            activity.showSnakBar(selectedUser.getUsername() + " added to whitelist");
                        }

                        notifyDataSetChanged();
                    }
                }
            });

            view.setTag(holder);
		} else {
			holder = (RowViewHolder) view.getTag();
		}

		User user = getRowByPosition(position);

		if (user != null) {

			fillBaseFields(position, holder, user);

            Picasso.with(activity)
                    .load(user.getProfile_pic_url())
                    .noFade()
                    .transform(new CircleTransform())
                    .into(holder.userPicture);

            if (activity.getFavoriteManager().isFavorite(user.getPk())) {
                holder.favorite.setImageResource(R.drawable.favorite_enabled);
            } else
                holder.favorite.setImageResource(R.drawable.favorite_disabled);
		}

		// Tags are set even when the user is null so a recycled view does not keep a stale
		// position.
		holder.rootView.setTag(position);
		holder.unfollow.setTag(position);
		holder.favorite.setTag(position);
		return view;
	}

	public void fillBaseFields(int position, RowViewHolder holder, User user) {
		setTextHighlighted(holder.username, "@" + user.getUsername(), position);
		setTextHighlighted(holder.fullname, user.getFull_name(), position);
	}
	
	/**
	 * Returns the first index whose username or full name contains the query, or null; the fields
	 * are lowercased but the query is used as given, so only a lowercase query matches
	 * case-insensitively.
	 */
	public Integer search() {
		foundAt = null;
		if (getSearchQuery() != null && getUsers() != null) {
			for (int i = 0; i < getUsers().size(); i++) {
				if (userMatches(getUsers().get(i), getSearchQuery())) {
					foundAt = i;
					break;
				}
			}
		}
		return foundAt;
	}

	private boolean userMatches(User userData, String search) {
		return (userData.getUsername() != null && userData.getUsername()
				.toLowerCase().contains(search))
				|| (userData.getFull_name() != null && userData.getFull_name()
						.toLowerCase().contains(search));
	}

	public void setTextHighlighted(TextView transView, String initialText,
			Integer currentPosition) {
		boolean updateText = true;
		if (foundAt != null && foundAt.equals(currentPosition)) {
			if (getSearchQuery() != null && initialText != null) {
				String uInitialText = initialText.toLowerCase();
				int startIndex = uInitialText.indexOf(getSearchQuery());
				int endIndex = startIndex + getSearchQuery().length();
				if (startIndex >= 0) {
					Spannable WordtoSpan = new SpannableString(initialText);
					WordtoSpan.setSpan(new TextAppearanceSpan(null,
							Typeface.BOLD, -1, new ColorStateList(
									new int[][] { new int[0] },
									new int[] { 0xFF0000FF }), null), startIndex,
							endIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					transView.setText(WordtoSpan);
					updateText = false;
				}
			}
		}
		if (updateText) {
			transView.setText(initialText);
		}
	}

	abstract public List<User> getUsers();

	@Override
	abstract public int wow();

}
