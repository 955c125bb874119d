package de.nornera.bloodpressure;

import androidx.core.content.FileProvider;

/**
 * The app's file provider, registered in the manifest under de.nornera.bloodpressure.provider. It
 * hands out content URIs for the exported blood.csv and blood.xls.
 */
public class FileProv extends FileProvider {
}
