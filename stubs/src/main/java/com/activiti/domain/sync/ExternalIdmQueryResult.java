/*
 * Stand-in for the host application's sync interface of the same name, which cannot be had here.
 * It holds only the members that this module overrides and the host-side example calls.
 */
package com.activiti.domain.sync;

import java.util.List;

public interface ExternalIdmQueryResult {

  List<? extends ExternalIdmGroup> getGroups();

  List<? extends ExternalIdmUser> getUsers();

}
