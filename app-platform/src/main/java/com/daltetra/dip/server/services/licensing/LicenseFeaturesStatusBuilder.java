package com.daltetra.dip.server.services.licensing;

import java.util.List;

/**
 * The program's features builder: "all datasets" are the dataset types this program names (those
 * the licence offers allow or forbid).
 */
public class LicenseFeaturesStatusBuilder extends AbstractLicenseFeaturesStatusBuilder {
    static final List<String> ALL_DATASET_TYPES = List.of("Filesystem", "S3", "SFTP", "SCP", "Teradata", "SAPHANA", "Netezza");

    @Override
    protected void allowAllDatasets(LicenseFeaturesStatus ret) {
        for (String dt : ALL_DATASET_TYPES) {
            ret.allowedDatasetTypes.add(dt);
            // Each allowed dataset type also allows its connection types, so the two sets are
            // filled together.
            ret.allowedConnectionTypes.addAll(connectionType(dt));
        }
    }
}
