/*
 * Reads a chapter's task table and streams its conversation lines from bundled resources.
 * loadTasks fills the static tasks array with one space-joined line per task. openConversation,
 * readConversationLine and closeConversation must be called in that order on one shared stream.
 * Each method catches its read errors and prints them.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

public final class ScriptLoader {
  public static String[] tasks;
  
  public static byte chapter;
  
  public static byte level;
  
  private int taskCount;
  
  private String currentLine;
  
  public boolean conversationActive;
  
  private InputStream conversationStream;
  
  private DataInputStream conversationData;
  
  public ScriptLoader() {
    new Random();
    this.conversationStream = null;
    this.conversationData = null;
  }
  
  public final void loadTasks(byte paramByte) {
    // Any index above 5 loads the fifth table.
    if (paramByte > 5)
      paramByte = 5; 
    InputStream inputStream = StoryScreen.openResource(getClass(), "/TaskBalance_" + paramByte);
    DataInputStream dataInputStream = new DataInputStream(inputStream);
    try {
      this.taskCount = dataInputStream.readInt();
      tasks = null;
      // The array holds one entry fewer than the count read from the header.
      tasks = new String[this.taskCount - 1];
      for (paramByte = 0; paramByte < tasks.length; paramByte = (byte)(paramByte + 1)) {
        // each task line is made of 22 fields joined by spaces
        this.currentLine = 
          dataInputStream.readUTF() + " " + dataInputStream.readUTF() + " "
          + dataInputStream.readUTF() + " " + dataInputStream.readUTF() + " "
          + dataInputStream.readUTF() + " " + dataInputStream.readUTF() + " "
          + dataInputStream.readUTF() + " " + dataInputStream.readUTF() + " "
          + dataInputStream.readUTF() + " " + dataInputStream.readUTF() + " "
          + dataInputStream.readUTF() + " " + dataInputStream.readUTF() + " "
          + dataInputStream.readUTF() + " " + dataInputStream.readUTF() + " "
          + dataInputStream.readUTF() + " " + dataInputStream.readUTF() + " "
          + dataInputStream.readUTF() + " " + dataInputStream.readUTF() + " "
          + dataInputStream.readUTF() + " " + dataInputStream.readUTF() + " "
          + dataInputStream.readUTF() + " " + dataInputStream.readUTF();
        tasks[paramByte] = this.currentLine;
      } 
      dataInputStream.close();
      inputStream.close();
    } catch (Exception exception) {
      // A failure after the array is allocated leaves the later entries null.
      exception.printStackTrace();
    } 
  }
  
  public final void openConversation(byte paramByte) {
    this.conversationStream = StoryScreen.openResource(getClass(), "/Conversation_" + paramByte);
    this.conversationData = new DataInputStream(this.conversationStream);
    try {
      this.conversationActive = true;
      // The leading int is skipped before any line is read.
      this.conversationData.readInt();
    } catch (Exception exception) {
      exception.printStackTrace();
    } 
  }
  
  public final String readConversationLine(byte paramByte) {
    try {
      do {
        // Each line is two strings joined by a space. Its third character is compared with
        // paramByte + 1, and paramByte 0 also accepts '0'. So 2 looks for '3', and 0 looks for '1'
        // or '0'.
        this.currentLine = this.conversationData.readUTF() + " " + this.conversationData.readUTF();
      } while (this.currentLine.substring(2, 3).compareTo("" + (paramByte + 1)) != 0 && (paramByte != 0 || this.currentLine.charAt(2) != '0'));
    } catch (Exception exception) {
      // At the end of the stream the error is printed and the last line read is returned.
      exception.printStackTrace();
    } 
    return this.currentLine;
  }
  
  public final void closeConversation() {
    try {
      // The flag is cleared first, so it reads false even if closing fails.
      this.conversationActive = false;
      this.conversationData.close();
      this.conversationStream.close();
    } catch (Exception exception) {
      exception.printStackTrace();
    } 
  }
}
