// Stand-in for the SSO server's SSOIServerRepository: the directory that the SSO server web service itself serves.
package com.lanvebex.plmsecssoserver.plmsessosrvinterfaces;

import com.lanvebex.catjsystem.catjsysso.DirectoryAccessInterface;

public interface SSOIServerRepository extends DirectoryAccessInterface
{
}
