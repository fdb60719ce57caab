/*
 * Base settings shared by every audit target kind, deciding which topics and routing keys a target
 * accepts. The PolyJSON mappings tie each subclass TYPE string to its class, so a serialized
 * target is read back as the right kind. equals and hashCode compare only these four filter fields
 * plus the exact runtime class.
 */
package com.daltetra.dip.security.audit.model;

import com.daltetra.dip.filters.RoutingKeyFiltering;
import com.daltetra.dip.filters.TopicsFiltering;
import com.daltetra.dip.utils.polyjson.Mapping;
import com.daltetra.dip.utils.polyjson.PolyJSON;
import com.daltetra.j2ts.annotations.UIModel;

import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

@UIModel
@PolyJSON({
	@Mapping(value=Log4JTargetSettings.class, type = Log4JTargetSettings.TYPE),
	@Mapping(value=EventServerTargetSettings.class, type = EventServerTargetSettings.TYPE),
	@Mapping(value=FsLikeTargetSettings.class, type = FsLikeTargetSettings.TYPE),
	@Mapping(value=KafkaTargetSettings.class, type = KafkaTargetSettings.TYPE)
})
abstract public class AuditTrailTargetSettings {
    // Each filtering mode is paired with the set below it, and both default to ALL with an empty
    // set.
    public TopicsFiltering topicsFiltering = TopicsFiltering.ALL;
    public Set<String> topics = new HashSet<>();

    public RoutingKeyFiltering routingKeysFiltering = RoutingKeyFiltering.ALL;
    public Set<String> routingKeys = new HashSet<>();

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        AuditTrailTargetSettings that = (AuditTrailTargetSettings) o;
        // The filtering modes are enums, so identity comparison is enough; the sets compare by
        // content, so element order does not matter.
        return topicsFiltering == that.topicsFiltering &&
                Objects.equals(topics, that.topics) &&
                routingKeysFiltering == that.routingKeysFiltering &&
                Objects.equals(routingKeys, that.routingKeys);
    }

    @Override
    public int hashCode() {
        return Objects.hash(topicsFiltering, topics, routingKeysFiltering, routingKeys);
    }
}
