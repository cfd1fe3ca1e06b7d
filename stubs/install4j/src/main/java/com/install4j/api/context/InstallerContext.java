// Stand-in for the install4j API: the context handed to installer-side form scripts (001_part); same members as Context.
package com.install4j.api.context;

public class InstallerContext extends Context
{
}
