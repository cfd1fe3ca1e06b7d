// Stand-in for the install4j API: a screen of the installer, as the form scripts (001_part) take it.
package com.install4j.api.screens;

public interface InstallerScreen
{
}
