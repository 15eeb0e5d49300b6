// Stand-in for Qt's QtActivity, which loads the Qt program (C++, not in this repo); that host is
// not rebuilt here. A plain Activity, so that the launch gate has somewhere to hand on to.
package org.qtproject.qt5.android.bindings;

import android.app.Activity;

public class QtActivity extends Activity
{
}
