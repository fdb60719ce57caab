/*
 * Lists the message codes for Git operations, each with a human-readable title, a fixability
 * category and an HTTP status. Codes built with the two-argument constructor report
 * INTERNAL_SERVER_ERROR as their status, while a few pass an explicit one. The code string exposed
 * to clients is the constant's name, so renaming a constant changes what callers receive. Enum
 * constants exist once per class loader, so setStatus changes the status seen by every later user
 * of that constant.
 */
package com.daltetra.dip.transactions.git;

import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.coremodel.InfoMessage.FixabilityCategory;

import org.springframework.http.HttpStatus;

public enum GitCodes implements InfoMessage.MessageCode {

  // Errors
  
  ERR_REMOTE_GIT_FAILED_UNSPECIFIED("An error happened with the remote Git repository",FixabilityCategory.IRRELEVANT),
  /**
   * Like most entries, this one uses the two-argument constructor with category IRRELEVANT, so its
   * HTTP status is INTERNAL_SERVER_ERROR.
   */
  ERR_LOCAL_GIT_FAILED_UNSPECIFIED("An error happened with the local Git repository",FixabilityCategory.IRRELEVANT),

 ERR_GIT_REVERT_FAILED_CONFLICT("Can't revert: conflict",FixabilityCategory.IRRELEVANT),
  ERR_GIT_REVERT_FAILED_MERGE_COMMIT("Can't revert merge commit",FixabilityCategory.IRRELEVANT),
  
  ERR_GIT_RESET_FAILED("Local repository could not be reset",FixabilityCategory.IRRELEVANT),
  ERR_GIT_CLEAN_FAILED("Local repository could not be cleaned",FixabilityCategory.IRRELEVANT),
  ERR_GIT_COMMIT_FAILED("Changes could not be committed",FixabilityCategory.IRRELEVANT),
  ERR_GIT_NO_HEAD("No HEAD exists on the Git repository",FixabilityCategory.IRRELEVANT),

  ERR_GIT_LIST_REFS_FAILED("Remote references can't be fetched",FixabilityCategory.IRRELEVANT),

  ERR_GIT_FETCH_FAILED("An error happened while fetching the repository",FixabilityCategory.IRRELEVANT),
  ERR_GIT_MERGE_FAILED("An error happened while fetching the repository",FixabilityCategory.IRRELEVANT),

  ERR_GIT_CLONE_FAILED("An error happened while cloning the repository",FixabilityCategory.IRRELEVANT),

  ERR_GIT_PATH_INVALID("The given repository path is invalid",FixabilityCategory.IRRELEVANT),
  ERR_GIT_CHECKOUT_FAILED("An error happened while checking out the specified reference",FixabilityCategory.IRRELEVANT),

  ERR_GIT_PULL_FAILED("An error happened while pulling from the repository",FixabilityCategory.IRRELEVANT),

  ERR_GIT_BRANCH_CREATION_FAILED("An error happened while creating the specified branch",FixabilityCategory.IRRELEVANT),
  ERR_GIT_REV_PARSE_FAILED("An error happened while running rev-parse",FixabilityCategory.IRRELEVANT),
  ERR_GIT_REV_LIST_FAILED("An error happened while running rev-list",FixabilityCategory.IRRELEVANT),
  ERR_GIT_LOG_FAILED("An error happened while running log",FixabilityCategory.IRRELEVANT),
  ERR_GIT_BRANCH_UPSTREAM_FAILED("An error happened while setting upstream the specified branch",FixabilityCategory.IRRELEVANT),
  ERR_GIT_DELETE_UNMERGED_BRANCH_FAILED("The specified branch cannot be deleted as it contains unmerged changes.",FixabilityCategory.IRRELEVANT),
  ERR_GIT_ADD_REMOTE_FAILED("An error happened while adding a remote",FixabilityCategory.IRRELEVANT),
  ERR_GIT_REMOTE_SET_URL_FAILED("An error happened while setting the URL on a remote",FixabilityCategory.IRRELEVANT),
  ERR_GIT_RM_REMOTE_FAILED("An error happened while removing a remote",FixabilityCategory.IRRELEVANT),
  ERR_GIT_BRANCH_FAILED("An error happened with the git branching",FixabilityCategory.IRRELEVANT),
  ERR_GIT_PUSH_FAILED("An error happened while pushing",FixabilityCategory.IRRELEVANT),
  ERR_GIT_URL_DOES_NOT_MATCH_WHITELIST("The URL you are trying to clone does not match the instance whitelist",FixabilityCategory.IRRELEVANT),
  ERR_GIT_REBASE_FAILED("An error happened while rebasing", FixabilityCategory.IRRELEVANT),
  
  
  
  
  // Infos
  
  INFO_GIT_PUSH_OK("Git push succeeded",FixabilityCategory.IRRELEVANT),
  INFO_GIT_PUSH_CONFLICTING_FILE("File in conflict",FixabilityCategory.IRRELEVANT),
  

  /**
   * The success entries also use the two-argument constructor, so getHttpStatus reports
   * INTERNAL_SERVER_ERROR for them unless setStatus has replaced it.
   */
  INFO_GIT_PULL_OK("Git pull succeeded",FixabilityCategory.IRRELEVANT),
  INFO_GIT_FETCH_OK("Git fetch succeeded",FixabilityCategory.IRRELEVANT),
  INFO_GIT_MERGED_OK("Git merge succeeded",FixabilityCategory.IRRELEVANT),
  INFO_GIT_RESET_OK("Git reset succeeded",FixabilityCategory.IRRELEVANT),

  INFO_GIT_CHECKOUT_BRANCH_OK("Git checkout succeeded",FixabilityCategory.IRRELEVANT),

  INFO_GIT_ALREADY_UP_TO_DATE("Already up to date",FixabilityCategory.IRRELEVANT),
  
  INFO_GIT_LIBRARY_STILL_HAVE_CONFLICT("Library still have conflict",FixabilityCategory.IRRELEVANT),
  
  INFO_GIT_PULL_ABORT_OK("Git pull abort succeeded",FixabilityCategory.IRRELEVANT),
  
  /**
   * This entry and the next two carry a fixability other than IRRELEVANT: USER_CONFIG here, and
   * DATA for the two malformed-JSON codes.
   */
  ERR_INVALID_GIT_REF_PATH("Invalid Git reference path", FixabilityCategory.USER_CONFIG),
  ERR_MALFORMED_EXT_LIBS_JSON("Malformed external libraries JSON file", FixabilityCategory.DATA),
  ERR_MALFORMED_MERGE_REQUESTS_JSON("Malformed merge requests JSON file", FixabilityCategory.DATA),

  // git reference update
  INFO_GIT_REF_UPDATE_OK("Git reference update succeeded",FixabilityCategory.IRRELEVANT), 
  ERR_GIT_REF_UPDATE_FAILED("Git reference update failed", FixabilityCategory.IRRELEVANT),
  ERR_GIT_LIST_FILES_FAILED("Git files cannot be listed", FixabilityCategory.IRRELEVANT),
  
  // notebook
  INFO_GIT_PUSH_NOTEBOOK_OK("Successfully pushed the notebook", FixabilityCategory.IRRELEVANT),
  INFO_GIT_PUSH_NOTEBOOK_NO_MODIFICATION("No modification were detected compared to the remote version, did not push the notebook", FixabilityCategory.IRRELEVANT),
  INFO_GIT_PUSH_NOTEBOOK_ERROR("Failed to push the notebook", FixabilityCategory.IRRELEVANT),
  
  INFO_GIT_PULL_NOTEBOOK_OK("Successfully pulled the notebook", FixabilityCategory.IRRELEVANT),
  INFO_GIT_PULL_NOTEBOOK_NO_MODIFICATION("No modification were detected compared to the remote version, did not pull the notebook", FixabilityCategory.IRRELEVANT),
  INFO_GIT_PULL_NOTEBOOK_ERROR("Failed to pull the notebook", FixabilityCategory.IRRELEVANT),

  ERR_GIT_PROJECT_CHECKOUT_INVALID_PARAMS("Target branch does not contain a valid project configuration", FixabilityCategory.IRRELEVANT),
  
  // Merge requests
  INFO_GIT_MERGE_OK("Successfully merged", FixabilityCategory.IRRELEVANT),
  INFO_GIT_MERGE_UPDATE_OK("Successfully updated merge request", FixabilityCategory.IRRELEVANT),
  INFO_GIT_MERGE_REVERT_OK("Successfully reverted the merge", FixabilityCategory.IRRELEVANT),
  INFO_GIT_MERGE_REFRESH_MERGED_BRANCH_OK("Successfully refreshed the merged branch", FixabilityCategory.IRRELEVANT),

  /**
   * Built with the three-argument constructor, so its status is CONFLICT instead of the default.
   */
  WARNING_GIT_MERGE_MERGING_BASE_CONFLICTS(HttpStatus.CONFLICT, "The final integration of the main branch encountered an issue, conflicting with the ongoing resolution of merge conflicts", FixabilityCategory.IRRELEVANT),

  /**
   * This entry and the next pass explicit statuses, FORBIDDEN and NOT_FOUND. The entries after
   * them fall back to INTERNAL_SERVER_ERROR.
   */
  ERR_GIT_MERGE_CREATE_MERGE_REQUEST_NO_CHANGES(HttpStatus.FORBIDDEN, "Could not create merge request. No change to merge", FixabilityCategory.IRRELEVANT),
  ERR_GIT_MERGE_MERGE_REQUEST_NOT_FOUND(HttpStatus.NOT_FOUND,"Could not find merge request", FixabilityCategory.IRRELEVANT),
  ERR_GIT_MERGE_INIT_MERGE_REQUEST_DIRECTORY("Couldn't initialise the working directory", FixabilityCategory.IRRELEVANT),
  ERR_GIT_MERGE_UNCOMMON_HISTORY("Couldn't initialise merge request as the two branches have no common history", FixabilityCategory.IRRELEVANT),
  ERR_GIT_MERGE_INVALID_FILES("Couldn't initialise merge request as the branch to merge contains invalid file(s)", FixabilityCategory.IRRELEVANT),
  ERR_GIT_MERGE_MERGING_STILL_CONFLICTS_UNRESOLVED("Some files still contain conflicts to resolve", FixabilityCategory.IRRELEVANT),
  ERR_GIT_MERGE_PUSH_TO_ORIGIN_FAILED("The branch used during the merge request could not be pushed back to the base repository", FixabilityCategory.IRRELEVANT),
  ERR_GIT_MERGE_MERGE_BRANCH_TO_BASE("The branch used during the merge request could not be merged to base branch", FixabilityCategory.IRRELEVANT),
  ERR_GIT_MERGE_MERGE_BRANCH_DELETE_FAILED("The branch used during the merge request could not be deleted", FixabilityCategory.IRRELEVANT),
  ERR_GIT_MERGE_REFRESH_MERGED_BRANCH_PUSHED_FAILED("The refresh of the branch to merged failed", FixabilityCategory.IRRELEVANT),
  ERR_GIT_MERGE_SCENARIO_PERMISSION_ISSUE("Some scenarios are updating the 'run as' settings", FixabilityCategory.IRRELEVANT),
  ERR_GIT_MERGE_WEBAPP_PERMISSION_ISSUE("Some webapps are updating the 'run as' settings", FixabilityCategory.IRRELEVANT),

  ERR_GIT_MERGE_ADD_FILE_INVALID_FORMAT("File format is invalid", FixabilityCategory.IRRELEVANT),
  ERR_GIT_MERGE_ADD_FILE_INVALID_PARAMS_FORMAT("params.json file format is invalid", FixabilityCategory.IRRELEVANT),

  ERR_GIT_LOCAL_BRANCH_ALREADY_EXIST("A local branch already exists", FixabilityCategory.IRRELEVANT),

  INFO_GIT_DUPLICATE_PROJECT_OK("Project duplicated with success", FixabilityCategory.IRRELEVANT)
  ;

  /**
   * Returns the constant's name, for example "ERR_GIT_PUSH_FAILED" for that entry.
   */
  @Override
  public String getCode() { return this.name(); }

  @Override
  public String getCodeTitle() { return title; }

  @Override
  public FixabilityCategory getFixability() { return fixability; }

  @Override
  public HttpStatus getHttpStatus() {
    // Gives INTERNAL_SERVER_ERROR, the field's initial value, unless the three-argument
    // constructor or setStatus has set another.
    return status;
  }

  /**
   * Changes state shared by every user of this constant, not a per-call copy, so the new status
   * applies to all later getHttpStatus calls on it.
   */
  public void setStatus(HttpStatus status) {
    this.status = status;
  }

  private GitCodes(String title, FixabilityCategory fixability) {
    this.title = title;
    this.fixability = fixability;
  }
  
  /**
   * The field initializer for status runs before this constructor body, so the status assigned
   * here replaces the default.
   */
  private GitCodes(HttpStatus status, String title, FixabilityCategory fixability) {
    this.status = status;
    this.title = title;
    this.fixability = fixability;
  }
  
  /**
   * Left non-final so that setStatus can replace it after construction.
   */
  private HttpStatus status = HttpStatus.INTERNAL_SERVER_ERROR;

  private final String title;
  private final FixabilityCategory fixability;
}
