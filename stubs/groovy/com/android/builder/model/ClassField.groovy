/* Stand-in for the Android Gradle plug-in's generated field type (see AppPlugin). */
package com.android.builder.model

interface ClassField {
    String getType()
    String getName()
    String getValue()
}
