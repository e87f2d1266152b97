package com.talbeza.android.sh_jumpstore.sync.main_shelf;
