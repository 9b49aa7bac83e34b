/*
 * Stores a link to another menu item as a UUID string plus a position, and turns that string back
 * into the item through a UUID lookup when resolve is called.
 */
package com.zaldevik.bl.beans;

import com.zaldevik.bl.LogFacade;
import com.zaldevik.bl.MenuUtilsFacade;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.UUID;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ProductMenuLink {
	private String targetUUID;
	private ProductMenuPosition position;

	public ProductMenuLink() {
		// The empty string and a new position keep both fields non-null, as the main constructor
		// requires.
		this("", new ProductMenuPosition());
	}
	
	public ProductMenuLink(final String targetUUID,
			final ProductMenuPosition position) {
		if (targetUUID == null) {
			throw new NullPointerException();
		}
		if (position == null) {
			throw new NullPointerException();
		}

		this.targetUUID = targetUUID;
		this.position = position;
	}

	public String getTargetUUID() {
		return targetUUID;
	}

	public void setTargetUUID(final String targetUUID) {
		this.targetUUID = targetUUID;
	}

	public ProductMenuPosition getPosition() {
		return position;
	}

	public void setPosition(final ProductMenuPosition position) {
		this.position = position;
	}
	
	@JsonIgnoreProperties
	public ProductMenuItem resolve(final MenuUtilsFacade menuUtils,
			final LogFacade log) {
		if (targetUUID == null) {
			throw new NullPointerException();
		}

		// UUID.fromString throws IllegalArgumentException when the text is not a UUID, for example
		// the empty default.
		final ProductMenuItem result = menuUtils
				.findProductMenuItemByUuid(UUID.fromString(getTargetUUID()));

		// A failed lookup is only logged, so callers still receive null and must check for it.
		if (result == null) {
			log.error("Broken link found. Link target UUID: {}.",
					getTargetUUID());
		}

		return result;
	}
}
