// Project creation page: limits the target locales to those listed for the chosen project type.
// FilterTargetLocalesHook writes the lists after this script as arrays pt_<projectTypeId> of
// locale ids, so the filter runs on window load and on every change of the project type.
// Page fields: the select "projectType" (value = project type id) and the target locales
// "targetLocales" (checkboxes, or the options of a select, with value = locale id).
// An empty or missing list leaves every locale selectable.
window.addEventListener('load', function () {
  var projectType = document.getElementsByName('projectType')[0];
  if (!projectType) {
    return;
  }

  function filterTargetLocales() {
    var allowed = window['pt_' + projectType.value];
    var limit = allowed && allowed.length > 0;
    var fields = document.getElementsByName('targetLocales');
    for (var i = 0; i < fields.length; i++) {
      var choices = fields[i].tagName == 'SELECT' ? fields[i].options : [fields[i]];
      for (var j = 0; j < choices.length; j++) {
        var choice = choices[j];
        var ok = !limit || allowed.indexOf(parseInt(choice.value, 10)) >= 0;
        choice.disabled = !ok;
        if (!ok) {
          if (choice.tagName == 'OPTION') {
            choice.selected = false;
          } else {
            choice.checked = false;
          }
        }
      }
    }
  }

  projectType.addEventListener('change', filterTargetLocales);
  filterTargetLocales();
});
