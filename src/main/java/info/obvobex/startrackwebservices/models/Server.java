package info.obvobex.startrackwebservices.models;

import java.util.Objects;

/** A tracking server the user can log in to: a display name and its address (host[:port], no scheme). */
public class Server {
    public String name;
    public String url;
    public String urlImage;

    public Server(String name, String url) {
        this.name = name;
        this.url = url;
    }

    /** Both a name and an address are needed to list and reach a server. */
    public boolean isValid() {
        // trim makes a name or address made only of spaces count as missing.
        return name != null && !name.trim().isEmpty() && url != null && !url.trim().isEmpty();
    }

    public String prettyStr() {
        return name + " (" + url + ")";
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Server)) return false;
        Server s = (Server) o;
        // urlImage takes part in equality, so the same name and address with another image are two
        // different servers. hashCode uses the same three fields to stay consistent with this.
        return Objects.equals(name, s.name) && Objects.equals(url, s.url) && Objects.equals(urlImage, s.urlImage);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, url, urlImage);
    }
}
