/*
 * Defines an IOException subtype for cancellation, so it passes through ordinary IOException
 * handling; it carries a constant code of -200 and a default message.
 */
package com.lenovo.leos.cloud.sync.common.compnent.httpclient;

import java.io.IOException;

public class HttpCancelException extends IOException{
      public static final int CODE = -200;
      private static final long serialVersionUID = -8655599437717429347L;  
      
      public HttpCancelException(){
          super("User cancel");
      }
      
      public HttpCancelException(String detailMessage){
          super(detailMessage);
      }
}
