/*
 * Pairs a part key with a file; both are final and set once in the constructor.
 */
package com.tornerel.trafficpolice.bean;

import java.io.File;

public class MultipartBean {
    public final String key;
    public final File   file;

    public MultipartBean(String key, File file) {
        this.key = key;
        this.file = file;
    }
}
