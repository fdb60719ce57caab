package com.daltetra.dip.security.sso;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.daltetra.dip.security.SSOSettings;
import com.daltetra.dip.security.auth.UserRemappingRule;

import java.util.List;

import org.junit.jupiter.api.Test;

class UserMapperTest {

    /** Only the first rule matching the whole login applies; a login no rule matches is kept. */
    @Test
    void remappingRulesTurnProvidedLoginIntoConfiguredOne() {
        SSOSettings settings = new SSOSettings();
        settings.remappingRules = List.of(new UserRemappingRule("([a-z]+)\\.([a-z]+)@corp\\.example", "$2_$1"),
                new UserRemappingRule("(.*)@corp\\.example", "$1"));
        UserMapper mapper = new UserMapper(settings);
        assertEquals("doe_john", mapper.remapProvidedLogin("john.doe@corp.example"));
        assertEquals("jd42", mapper.remapProvidedLogin("jd42@corp.example"));
        assertEquals("jd42@corp.example.org", mapper.remapProvidedLogin("jd42@corp.example.org"));
    }
}
