/*
 * Stand-in for the host's feature toggle router service: the toggles it is given are on.
 */
package com.adobe.aem.stubs;

import com.adobe.granite.toggle.api.ToggleRouter;

import java.util.Set;

public class NamedToggles implements ToggleRouter {
    private final Set<String> enabled;

    public NamedToggles(String... enabled) {
        this.enabled = Set.of(enabled);
    }

    @Override
    public boolean isEnabled(String toggleName) {
        return enabled.contains(toggleName);
    }
}
