/*
 * Launcher screen: onCreate sets the layout holding the content container, and showContent, called
 * by LoginActivity once billing is settled, fills that container with a ChatsFragment.
 */
package ask.followers;

import android.os.Bundle;

import ask.followers.chats.ChatsFragment;

/**
 * The launcher: shows the chats list once LoginActivity is ready.
 */
public class MainActivity extends LoginActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
    }

    @Override
    public void showContent() {
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.content, new ChatsFragment())
                .commitAllowingStateLoss();
    }
}
