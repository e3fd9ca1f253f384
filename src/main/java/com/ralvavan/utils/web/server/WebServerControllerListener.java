package com.ralvavan.utils.web.server;

import java.io.Serializable;

/**
 * The host app's receiver of what the reader's local web servers are sent. The app hands it to
 * the reader in its Intent (extra "ExtraQuizzRequestController").
 */
public interface WebServerControllerListener extends Serializable {
}
