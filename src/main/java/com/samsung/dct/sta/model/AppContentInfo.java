package com.samsung.dct.sta.model;

import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * Demo content of files/appcontent/appcontent.xml: browser, contacts, calendars and messages,
 * each section optional.
 */
@Root(name = "appcontent")
public class AppContentInfo {
   @Element(name = "browser", required = false)
   BrowserInfo browserInfo;

   @ElementList(name = "contacts", required = false)
   List<ContactInfo> contactsInfo;

   @ElementList(name = "calendars", required = false)
   List<CalendarInfo> calendarInfo;

   @ElementList(name = "messages", required = false)
   List<MessageInfo> messageInfo;

   public BrowserInfo getBrowserInfo() {
      return browserInfo;
   }

   public List<ContactInfo> getContactsInfo() {
      return contactsInfo;
   }

   public List<CalendarInfo> getCalendarInfo() {
      return calendarInfo;
   }

   public List<MessageInfo> getMessageInfo() {
      return messageInfo;
   }

   @Root(name = "browser")
   public static class BrowserInfo {
      @Element(required = false)
      String homePage;

      @ElementList(required = false, entry = "tab")
      List<String> tabs;

      @ElementList(required = false)
      List<BookmarkInfo> bookmarks;

      public String getHomePage() {
         return homePage;
      }

      public List<String> getTabs() {
         return tabs;
      }

      public List<BookmarkInfo> getBookmarks() {
         return bookmarks;
      }
   }

   @Root(name = "bookmark")
   public static class BookmarkInfo {
      @Attribute
      String uri;

      @Attribute(required = false)
      String title;

      public String getUri() {
         return uri;
      }

      public String getTitle() {
         return title;
      }
   }

   @Root(name = "contact")
   public static class ContactInfo {
      @Element
      String name;

      @Element(required = false)
      String mobileNumber;

      @Element(required = false)
      String workNumber;

      @Element(required = false)
      String email;

      public String getName() {
         return name;
      }

      public String getMobileNumber() {
         return mobileNumber;
      }

      public String getWorkNumber() {
         return workNumber;
      }

      public String getEmail() {
         return email;
      }
   }

   @Root(name = "calendar")
   public static class CalendarInfo {
      @Attribute
      String name;

      @Attribute(required = false)
      int color;

      @ElementList(inline = true, required = false)
      List<CalendarEvent> eventInfo;

      public String getName() {
         return name;
      }

      public int getColor() {
         return color;
      }

      public List<CalendarEvent> getEventInfo() {
         return eventInfo;
      }
   }

   @Root(name = "event")
   public static class CalendarEvent {
      @Element(required = false)
      String title;

      @Element(required = false)
      String location;

      @Element(required = false)
      String description;

      @Element(required = false)
      String startTime;

      @Element(required = false)
      String endTime;

      @Element(required = false)
      String rRule;

      @Element(required = false)
      String duration;

      public String getTitle() {
         return title;
      }

      public String getLocation() {
         return location;
      }

      public String getDescription() {
         return description;
      }

      public String getStartTime() {
         return startTime;
      }

      public String getEndTime() {
         return endTime;
      }

      public String getRRule() {
         return rRule;
      }

      public String getDuration() {
         return duration;
      }
   }

   @Root(name = "message")
   public static class MessageInfo {
      @Element
      String number;

      @Element(required = false)
      String body;

      @Attribute(required = false)
      boolean isOutgoing;

      public String getNumber() {
         return number;
      }

      public String getBody() {
         return body;
      }

      public boolean getIsOutgoing() {
         return isOutgoing;
      }
   }
}
