// Stand-in (stubs/) for the SDK's string-valued property bags: placeholders and environments.
package com.torvevia.sdk.plugin.desktop.common;

import java.util.Map;

public interface IStringProperties
{
    Map<String, String> getMap();

    String getValue(String name);
}
