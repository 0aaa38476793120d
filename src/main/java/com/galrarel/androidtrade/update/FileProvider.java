/*
 * Empty subclass of the AndroidX FileProvider that inherits all of its file-sharing behaviour
 * unchanged.
 */
package com.galrarel.androidtrade.update;

public class FileProvider extends androidx.core.content.FileProvider {
}
