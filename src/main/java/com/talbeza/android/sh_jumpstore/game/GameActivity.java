/*
 * An activity that declares nothing of its own, so all of its behavior comes from CustomActivity.
 */
package com.talbeza.android.sh_jumpstore.game;

import com.talbeza.android.sh_jumpstore.app.CustomActivity;

public class GameActivity extends CustomActivity {

}
