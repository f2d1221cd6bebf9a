package com.dravivo.webui.actions.client

/**
  * Predefined names for client actions that can be handled by WebUI.js
  */
object ClientActionNames {

    /**
      * Save data. parameters: data = List(DravivoObject),
      * useRollbackAndForceOnClientChanged = Boolean
      */
    val Commit = "commit"

    /**
      * Delete DravivoObjects. parameters: data = List(DravivoObject)
      */
    val Delete = "delete"

    /**
      * Execute Action by name. parameters: action = String, params =
      * JSONObject
      */
    val ExecuteAction = "executeaction"

    /**
      * Execute Microflow by name. parameters: action = String, params =
      * JSONObject
      */
    val ExecuteMicroflow = "executemicroflow"

    /**
      * Export into excel file. parameters: file_content = ByteArray,
      * file_name = String
      */
    val Export = "export"

    /**
      * Get session data.
      */
    val GetSessionData = "get_session_data"

    /**
      * Get server info
      */
    val Info = "info"

    /**
      * Create a new DravivoObject. parameters: data = DravivoObject
      */
    val Instantiate = "instantiate"

    /**
      * Send keep-alive signal. parameters: no parameters
      */
    val KeepAlive = "keepalive"

    /**
      * Login. parameters: username = String, password = String
      */
    val Login = "login"

    /**
      * Logout. parameters: no parameters
      */
    val Logout = "logout"

    /**
      * Poll asynchronous MicroflowJob. parameters: id = MicroflowJob
      * for which an id has been assigned already.
      */
    val PollBackgroundJob = "poll_background_job"

    /**
      * Retrieve DravivoObject (by association). parameters: association =
      * String, guid = Id, retrieveType = RetrieveType
      */
    val Retrieve = "retrieve"

    /**
      * Get DravivoObjects by id. parameters id = List(Id), retrieveType =
      * RetrieveType
      */
    val RetrieveByIds = "retrieve_by_ids"

    /**
      * Get DravivoObjects by xpath. parameters: xpath = String
      */
    val RetrieveByPath = "retrieve_by_path"

    /**
      * Get DravivoObjects by xpath. parameters: xpath = String
      */
    val RetrieveByXPath = "retrieve_by_xpath"

    /**
      * Rollback a DravivoObject. parameters: data = DravivoObject
      */
    val Rollback = "rollback"

    /**
      * Retrieve all Entity -values. parameters: entity_name = String
      */
    val Synchronize = "synchronize"

    /**
      * Synchronize -sequence. parameters: sequence (See
      * Data_Controller.createSynchronizeRequest)
      */
    val SynchronizeObjects = "synchronize_objects"

    /**
      * Create guids. parameters: count = amount (Integer) of guids returned
      */
    val CreateGuids = "create_guids"

    /**
      * Trigger client validations for a DravivoObject. parameters: data =
      * List[DravivoObject]
      */
    val Validate = "validate"

    /**
      * Provide over-the-air information to the client. parameters: none
      */
    val GetOTAInfo = "get_ota_info"

    /**
      * Store batch of logs. parameters: logs = a JSONObject
      */
    val LogBatchedClientLogs = "log_batched_client_logs"

    /**
      * Runtime Operation.
      */
    val RuntimeOperation = "runtimeOperation"

    /**
      * Get node log levels of a client. parameters: none
      */
    val GetClientLogLevels = "get_client_log_levels"

}
