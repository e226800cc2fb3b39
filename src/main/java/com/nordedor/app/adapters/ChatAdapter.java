/*
 * Shows a chat thread in a RecyclerView with two bubble layouts: messages whose uid matches the
 * signed-in user get the outgoing layout with a relative time, and all others get the incoming
 * layout with sender name, avatar and badge. Sender details are cached on each Chat as a
 * HelperClass. When no cache exists, the row shows placeholder text and the sender's user document
 * is read from Firestore, then IncomingChatViewHolder.bind fills the row and stores the cache so
 * that later binds skip the query. Once the adapter leaves its RecyclerView, a flag stops both
 * holders from touching their views.
 */
package com.nordedor.app.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;


import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.crashlytics.android.Crashlytics;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.FirebaseFirestore;
import com.nordedor.app.R;
import com.nordedor.app.feed.UserPostsFragment;
import com.nordedor.app.models.Chat;
import com.nordedor.app.models.HelperClass;
import com.nordedor.app.utils.ImageLoader;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.List;

public class ChatAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final Context context;
    /**
     * Only ever set to true, so a detached adapter stays inert for the rest of its life.
     */
    private boolean detached;
    private final List<Chat> chats;
    private final FirebaseFirestore firestore = FirebaseFirestore.getInstance();

    public ChatAdapter(Context context, List<Chat> chats){
        this.context = context;this.chats = chats;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // View type 0 inflates the outgoing bubble; any other value inflates the incoming one.
        return viewType == 0 ? new OutgoingChatViewHolder(LayoutInflater.from(context).inflate(R.layout.outgoing_chat_bubble, parent, false)) : new IncomingChatViewHolder(LayoutInflater.from(context).inflate(R.layout.incoming_chat_bubble, parent, false));
    }

    // 0 for messages sent by the signed-in user, 1 for everyone else.
    @Override
    public int getItemViewType(int position) {
        // With nobody signed in every row returns 1, so all messages render as incoming.
        return FirebaseAuth.getInstance().getCurrentUser() != null ? (chats.get(position).getUid().equals(FirebaseAuth.getInstance().getCurrentUser().getUid())) ? 0 : 1 : 1;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        int pos = holder.getAdapterPosition(); if (pos == RecyclerView.NO_POSITION) return;
        if(holder instanceof OutgoingChatViewHolder) {
            OutgoingChatViewHolder outgoingHolder = (OutgoingChatViewHolder) holder;
            String time = com.github.marlonlom.utilities.timeago.TimeAgo.using(chats.get(pos).getTime());
            // Capitalizes only the first character and lower-cases the rest, so "about an hour
            // ago" becomes "About an hour ago".
            String newTime = (time.substring(0, 1).toUpperCase() + time.substring(1).toLowerCase());
            outgoingHolder.bind(newTime, chats.get(pos).getDescription());
        }else {
            IncomingChatViewHolder incomingHolder = (IncomingChatViewHolder) holder;
            // The cached path makes no network call; the time shown is the text cached when the
            // sender was first loaded.
            if(chats.get(pos).getHelperClass() != null) incomingHolder.bind(chats.get(pos).getUid(), chats.get(pos).getHelperClass().getName(), chats.get(pos).getDescription(), chats.get(pos).getHelperClass().getFormattedTime(), chats.get(pos).getHelperClass().getImage(), chats.get(pos).getHelperClass().getThumbnail(), chats.get(pos).getHelperClass().getRegular(), pos);
            else {
                // The placeholder stays until the user document arrives, and it stays for good if
                // the document does not exist.
                incomingHolder.nameText.setText(context.getResources().getString(R.string.fetch)); incomingHolder.messageText.setText(context.getResources().getString(R.string.fetch));
                firestore.collection(context.getString(R.string.users)).document(chats.get(pos).getUid()).get().addOnSuccessListener(documentSnapshot -> {
                    // Dropped when the holder has been bound to another row since.
                    if (incomingHolder.getAdapterPosition() != pos) return;
                    if (documentSnapshot.exists()) {
                        try {
                            // The list may have been cleared while the query was in flight.
                            if (chats.isEmpty()) return;
                            String time = com.github.marlonlom.utilities.timeago.TimeAgo.using(chats.get(pos).getTime());
                            String newTime = (time.substring(0, 1).toUpperCase() + time.substring(1).toLowerCase());
                            // The name is built as first name, a space, then last name;
                            // isRegularUser may come back null, in which case bind leaves the row
                            // unfilled.
                            incomingHolder.bind(chats.get(pos).getUid(), (documentSnapshot.getString(context.getResources().getString(R.string.fname))+" "+documentSnapshot.getString(context.getResources().getString(R.string.lname))), chats.get(incomingHolder.getAdapterPosition()).getDescription(), newTime, documentSnapshot.getString(context.getResources().getString(R.string.image)), documentSnapshot.getString(context.getResources().getString(R.string.thumbnail)), documentSnapshot.getBoolean(context.getResources().getString(R.string.isRegularUser)), pos);
                        }catch (Exception e){ Crashlytics.logException(e); }
                    }
                }).addOnFailureListener(e -> Toast.makeText(context, "Error : "+e.getMessage(), Toast.LENGTH_SHORT).show());
            }
        }
    }

    @Override
    public int getItemCount() {
        return chats.size();
    }

    // Holders stop updating their views once the adapter is detached.
    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        detached = true;
    }

    class IncomingChatViewHolder extends RecyclerView.ViewHolder {
        private final AppCompatTextView nameText;
        private final AppCompatTextView messageText;
        private final CircleImageView profileImage;
        private final CircleImageView badgeImage;

        IncomingChatViewHolder(View itemView) {
            super(itemView);
            profileImage = itemView.findViewById(R.id.ivUserProfile);
            badgeImage = itemView.findViewById(R.id.userBadge);
            nameText = itemView.findViewById(R.id.userName);
            messageText = itemView.findViewById(R.id.descriptionTxt);
        }

        /**
         * Fills an incoming row and caches the sender on chats.get(pos), so the next bind of that
         * row takes the cached path.
         */
        void bind(String uid, String name, String message, String time, String image, String thumbnail, Boolean isRegular, int pos) {
            if (!detached) {
                // A null isRegular skips everything, including the cache, so the row keeps
                // whatever it showed before.
                if (context != null && isRegular != null) {
                    chats.get(pos).setHelperClass(new HelperClass(name, image, thumbnail, time, isRegular));
                    // The sender's name, four spaces, a bullet and the time all appear on one
                    // line.
                    String text = name + "    • " + time;
                    nameText.setText(text);
                    messageText.setText(message);
                    // Linkify.ALL: web URLs, emails, phone numbers and map addresses.
                    Linkify.addLinks(messageText, Linkify.ALL);
                    // Uses the default icon only when both URLs are null; otherwise the full image
                    // loads with the thumbnail as its quick preview.
                    if (image == null && thumbnail == null) {
                        profileImage.setImageResource(R.drawable.ic_user);
                    } else {
                        ImageLoader.with(context).load(image).thumbnail(ImageLoader.with(context).load(thumbnail)).placeholder(R.drawable.ic_user).diskCacheStrategy(DiskCacheStrategy.DATA).listener(new RequestListener<Drawable>() {
                            @Override
                            public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                                return false;
                            }
                            @Override
                            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                                return false;
                            }
                        }).into(profileImage);
                    }

                    // The badge marks users whose isRegular flag is false.
                    if (!isRegular) badgeImage.setVisibility(View.VISIBLE); else badgeImage.setVisibility(View.GONE);

                    // Opening the profile dialog casts the context, so the adapter must have been
                    // created with an AppCompatActivity.
                    profileImage.setOnClickListener(v -> {
                        Bundle bundle = new Bundle();
                        bundle.putString(context.getString(R.string.uid), uid);
                        UserPostsFragment dialog = new UserPostsFragment();
                        dialog.setArguments(bundle);
                        // Shown through the activity's support fragment manager under the tag
                        // "Profile".
                        dialog.show(((AppCompatActivity) context).getSupportFragmentManager(), "Profile");
                    });

                }
            }
        }
    }

    class OutgoingChatViewHolder extends RecyclerView.ViewHolder {
        private final AppCompatTextView timeText;
        private final AppCompatTextView messageText;

        OutgoingChatViewHolder(View itemView) {
            super(itemView);
            timeText = itemView.findViewById(R.id.timeTxt);
            messageText = itemView.findViewById(R.id.descriptionTxt);
        }

        /**
         * Outgoing rows need no sender lookup; they show only the relative time and the message,
         * with links made clickable.
         */
        void bind(String time, String message){
            if (!detached) {
                if (context != null) {
                    timeText.setText(time);
                    messageText.setText(message);
                    Linkify.addLinks(messageText, Linkify.ALL);
                }
            }
        }
    }

}
