package com.obvalin.model;

import com.obvalin.appdata.Constants;

/**
 * Text to append to a file: its content, the file's name and its type (which sets folder and
 * extension).
 */
public class FileData {

    public String content;
    public String name;
    public Constants.FileType type;
}
