/*
 * Keeps the Spring-injected messaging template in a static field so any code can call send, which
 * publishes a string to "/topic/" plus the given name; before this component is created the field
 * is null.
 */
package datamaster.dmViewer.websockets;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.messaging.simp.SimpMessageSendingOperations;
import org.springframework.stereotype.Component;

@Component
public class WSSender {
  public static SimpMessageSendingOperations messagingTemplate;

  @Autowired
  public WSSender( SimpMessageSendingOperations messagingTemplate ) {
    WSSender.messagingTemplate = messagingTemplate;
  }

  public static void send( String topic, String body ) {
    messagingTemplate.convertAndSend( "/topic/" + topic, body );
  }
}
