package net.belvetro.liftkit.js

import net.liftweb.http.js._

trait IFramed {
  /**
   * %s receives the selector inside a JS string. The textarea is hidden and its value is written
   * into a same-sized iframe next to it.
   */
  private val js = """(function(doc, $){
		var i = doc.createElement("iframe"), $t=$("%s");
		$t.hide().parent().append($(i).css({width:$t.outerWidth(),height:$t.outerHeight()}).attr("frameborder","0"));
		var d = i.contentWindow || i.contentDocument;
		if(d.document){d=d.document};d.open();d.write($t.val());d.close();
		try{d.execCommand("styleWithCSS",0,0)}catch(e){try{d.execCommand("useCSS",0,1)}catch(e){}}
		})(document, jQuery)"""

  /**
   * Can be used to apply iFrame editor behavior to textareas of your choosing.
   * @param sel A CSS selector to find your textarea
   * @return a JsCmd running the script
   */
  def apply(sel: String) = JE.JsRaw(js.format(sel)).cmd
}
