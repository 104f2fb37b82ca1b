/*
 * Extends RequestQrParam with an action string and a nested user object whose only field is a type
 * string. That field is package-private, so code in this package can read it directly as well as
 * through its getter.
 */
package cn.com.broadlink.econtrol.plus.http.data;

public class RequestQrMasterParam extends RequestQrParam{

    private String action;
    private RequestType user;
    
  
    public String getAction() {
        return action;
    }
    
    public void setAction(String action) {
        this.action = action;
    }
    
    public RequestType getUser() {
        return user;
    }
    
    public void setUser(RequestType user) {
        this.user = user;
    }
    

    public static class RequestType{
        String type;

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }
        
    }
}
