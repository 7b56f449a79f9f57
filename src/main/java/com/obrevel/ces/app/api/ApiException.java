/*
 * Parses server error text of the form "<number>@<message>" into a numeric category and the
 * message after the '@'. Any other text keeps its whole message and gets UNCATEGORIZED.
 */
package com.obrevel.ces.app.api;

import com.obrevel.common.StringUtils;

import java.io.IOException;

public class ApiException extends IOException {
	
	private static final long serialVersionUID = 1L;
	
	public static final int UNCATEGORIZED = 0x80000000;
    
    private int category;
    private String detailMessage;
    
    public ApiException(String message) {
        int pos, category;
        
        message = StringUtils.notNullValue(message);
        pos = message.indexOf('@');
        // The category text must be one to ten characters long and round-trip exactly. "12@Not
        // found" gives category 12, but "007@x" and "+5@x" stay uncategorized with the full text.
        // "-2147483648" is eleven characters, so parsing can never produce the sentinel value.
        if(pos > 0 && pos <= 10) {
	        String categoryText = message.substring(0, pos);
	        
	        try {
	        	category = Integer.parseInt(categoryText);
	        	if(categoryText.equals(Integer.toString(category))) {
	        		message = message.substring(pos + 1);
	        		this.category = category;
	        		this.detailMessage = message;
	        		return;
	        	}
	        } catch(NumberFormatException e) {
	        }
        }
        
    	this.category = UNCATEGORIZED;
    	this.detailMessage = message;
    }

    public int getCategory() {
    	return this.category;
	}

	@Override
    public String getMessage() {
        return this.detailMessage;
    }

	public boolean isUncategorized() {
		return this.category == UNCATEGORIZED;
	}

}
