/*
 * Defines fixed sets of User member names, each set named for a role or access kind, listing which
 * members that role may touch, read or write. The values are plain literals that match
 * SystemModuleConstants but are not linked to it, so a renamed constant there does not update
 * them.
 */
package com.dravivo.basis.conf;

import com.google.common.collect.ImmutableSet;

import java.util.Set;

/**
 * Interface fields are implicitly public static final, and ImmutableSet rejects modification and
 * null elements and keeps the listed order.
 */
public interface UserPermissions {

	Set<String> adminRoleMetaDataAccess = ImmutableSet.of(
			"Name",
			"LastLogin",
			"Blocked",
			"BlockedSince",
			"Active",
			"WebServiceUser",
			"IsAnonymous",
			"System.User_Language",
			"System.User_TimeZone",
			"System.UserRoles",
			"Password",
			"System.owner",
			"System.changedBy",
			"createdDate",
			"changedDate");

	/**
	 * This equals adminRoleMetaDataAccess minus LastLogin, Blocked, BlockedSince, Active and
	 * WebServiceUser.
	 */
	Set<String> otherRolesMetaDataAccess = ImmutableSet.of(
			"Name",
			"System.User_Language",
			"System.User_TimeZone",
			"System.UserRoles",
			"Password",
			"IsAnonymous",
			"System.owner",
			"System.changedBy",
			"createdDate",
			"changedDate");

	Set<String> userManagerReadAccess = ImmutableSet.of(
			"Name",
			"LastLogin",
			"Active",
			"Blocked",
			"BlockedSince",
			"WebServiceUser",
			"IsAnonymous",
			"System.UserRoles",
			"System.User_Language",
			"System.User_TimeZone");

	Set<String> selfReadAccess = ImmutableSet.of(
			"Name",
			"System.UserRoles",
			"System.User_TimeZone",
			"System.User_Language",
			"IsAnonymous");

	Set<String> userManagerWriteAccess = ImmutableSet.of(
			"Name",
			"Password",
			"Active",
			"Blocked",
			"BlockedSince",
			"System.UserRoles",
			"System.User_TimeZone",
			"System.User_Language");

	Set<String> selfWriteAccess = ImmutableSet.of(
			"System.User_TimeZone",
			"Password",
			"System.User_Language");

	/**
	 * FailedLogins appears only in this set, while owner, changedBy and the two dates are absent
	 * here.
	 */
	Set<String> allUserMembers = ImmutableSet.of(
			"Name",
			"LastLogin",
			"Active",
			"Blocked",
			"BlockedSince",
			"System.UserRoles",
			"System.User_Language",
			"System.User_TimeZone",
			"FailedLogins",
			"IsAnonymous",
			"WebServiceUser",
			"Password");
}
