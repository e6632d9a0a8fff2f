// Stand-in (stubs/) for the OCA framework's process-wide configuration.
package com.crystaldecisions.enterprise.ocaframework;

public interface IEnterpriseConfig
{
    void setClientMode(boolean clientMode);
}
