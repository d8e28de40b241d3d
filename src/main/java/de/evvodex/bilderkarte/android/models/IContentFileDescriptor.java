/*
 * Declares one lookup that maps a file string to a FileDescriptor.
 */
package de.evvodex.bilderkarte.android.models;

import java.io.FileDescriptor;

public interface IContentFileDescriptor {
    FileDescriptor getFileDescriptor(String file);

}
