/*
 * Declares an empty activity subclass whose behavior comes wholly from LoaderActivity.
 */
package com.torsadex.actyvx;

import com.ideaworks3d.marmalade.LoaderActivity;

public class Main extends LoaderActivity
{
}
